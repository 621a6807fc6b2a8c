/*
 * Shows the record of exercises answered so far in a lesson as a list, and opens a plugin review
 * screen when a row is clicked. Stage-change events from the event bus drive loading. The first
 * event fetches the lesson's full exercise list. Later events either note the exercise of the
 * current stage or append every exercise up to the noted one to the shown list. Correct rates
 * arrive by a separate event and are copied onto rows only when rows are appended. Two header
 * views switch between answer order and correct-rate order when they gain focus, sorting in place
 * the one list that the adapter uses and the review screen was given.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.ExerciseCorrectRate;
import com.jalrorix.wangxiao.bean.ExerciseReview;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.ExerciseCorrectRateEvent;
import com.jalrorix.wangxiao.event.OnKeyDownBackEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joor.Reflect;

/**
 * A simple {@link Fragment} subclass.
 */
public class TabAnswerRecordFragment extends BaseFragment {

    public static final String EXERCISE_REVIEW_FRAGMENT_TAG ="ExerciseReviewFragmentTag";
    private RecyclerView rv_answer_record;

    private LinearLayout ll_order_answer_order;
    private LinearLayout ll_order_collect_rate;
    private ImageView iv_icon_answer_order;
    private ImageView iv_icon_collect_rate;
    private TextView tv_order_answer;
    private TextView tv_order_collect_rate;

    private ExerciseReview exerciseReview;
    /**
     * Rows currently shown. The same list object is handed to the adapter in initData and to the
     * review fragment, so after that it is only sorted or appended to in place.
     */
    private List<ExerciseReview.ExerciseReviewBean> exercisesData;
    private AnswerRecordAdapter adapter;
    /**
     * Subscription of the full-list request, kept so onDestroy can cancel it.
     */
    private Disposable exerciseDisposable;
    /**
     * Every exercise of the lesson in server order, each numbered from 1 in its index field. Null
     * or empty means not loaded yet.
     */
    private List<ExerciseReview.ExerciseReviewBean> allExercisesData;
    /**
     * Exercise waiting to be appended, or null. It is set from the schedule or stage content and
     * cleared once addExerciseData has appended the rows up to it. While it is null,
     * addExerciseData does nothing.
     */
    private Exercise currentExercise;
    /**
     * Overlay container inflated from the activity that hosts the review fragment. It stays hidden
     * until a row is opened.
     */
    private ViewGroup contentView;
    /**
     * Created on first use and kept across hide and show.
     */
    private BaseFragment exerciseReviewFragment;
    /**
     * Last correct rates received by event. Storing them does not redraw the list.
     */
    private List<ExerciseCorrectRate> rateList;

    public static TabAnswerRecordFragment newInstance() {
        TabAnswerRecordFragment fragment = new TabAnswerRecordFragment();
        return fragment;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyDownBack(OnKeyDownBackEvent event) {
        // Runs on every back-key event, whether or not the review overlay is open.
        hideReviewExerciseFragemtn();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetExerciseCorrectRate(ExerciseCorrectRateEvent event) {
        if (event != null) {
            // Only stored. The rates reach the rows the next time addExerciseData runs with a
            // pending exercise.
            rateList = event.rateList;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the request's callbacks from touching the lists and views after the
        // fragment is destroyed.
        if (exerciseDisposable != null && !exerciseDisposable.isDisposed()) {
                exerciseDisposable.dispose();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wx_tab_answer_record, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run first, because initData uses rv_answer_record.
        findView(view);
        initData();
    }

    private void findView(View view) {
        rv_answer_record = view.findViewById(R.id.rv_answer_record);
        ll_order_answer_order = view.findViewById(R.id.ll_order_answer_order);
        ll_order_collect_rate = view.findViewById(R.id.ll_order_collect_rate);
        iv_icon_answer_order = view.findViewById(R.id.iv_icon_answer_order);
        iv_icon_collect_rate = view.findViewById(R.id.iv_icon_collect_rate);
        tv_order_answer = view.findViewById(R.id.tv_order_answer);
        tv_order_collect_rate = view.findViewById(R.id.tv_order_collect_rate);

        if (getWxActivity() != null) {
            // The overlay is inflated once per view creation and hidden at once. Its close button
            // is made visible and hides the review, as the back key does.
            contentView = (ViewGroup)getWxActivity().exercise_analyse_frame.inflate();
            contentView.setVisibility(View.GONE);
            ImageView closeBtn = contentView.findViewById(R.id.btn_close);
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideReviewExerciseFragemtn();
                }
            });
        }

        // The list container itself takes no focus, so D-pad focus moves between the rows and the
        // two headers.
        rv_answer_record.setFocusable(false);
        rv_answer_record.setFocusableInTouchMode(false);
        // The sorting headers react to focus, not clicks. Moving focus onto one applies its order.
        ll_order_answer_order.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                handleAnswerOrderFocus(hasFocus);
            }
        });
        ll_order_collect_rate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                handleCorrectRateFocus(hasFocus);
            }
        });
    }

    private void initData() {
        // The adapter gets this exact list object, so later in-place changes show after
        // notifyDataSetChanged.
        exercisesData = new ArrayList<>();
        adapter = new AnswerRecordAdapter(exercisesData);
        rv_answer_record.setLayoutManager(new LinearLayoutManager(activity));
        rv_answer_record.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        rv_answer_record.setAdapter(adapter);
    }

    /**
     * Losing focus does nothing, so the order of the last focused header stays active. Gaining
     * focus highlights this header, greys the other, and records orderType so that later appends
     * keep this order.
     */
    private void handleAnswerOrderFocus(boolean hasFocus) {
        if (hasFocus) {
            tv_order_answer.setTextColor(ContextCompat.getColor(activity, R.color.dialog_success_text_color));
            iv_icon_answer_order.setImageResource(R.drawable.icon_answer_positive_order_blue);
            tv_order_collect_rate.setTextColor(ContextCompat.getColor(activity, R.color.actionbar_subtitle_color));
            iv_icon_collect_rate.setImageResource(R.drawable.icon_rate_positive_order_gray);
            orderType = ORDER_TYPE_ANSWER_POSITIVE;
            orderByAnswer();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirror of handleAnswerOrderFocus for the correct-rate header.
     */
    private void handleCorrectRateFocus(boolean hasFocus) {
        if (hasFocus) {
            tv_order_collect_rate.setTextColor(ContextCompat.getColor(activity, R.color.dialog_success_text_color));
            iv_icon_collect_rate.setImageResource(R.drawable.icon_rate_positive_order_blue);
            tv_order_answer.setTextColor(ContextCompat.getColor(activity, R.color.actionbar_subtitle_color));
            iv_icon_answer_order.setImageResource(R.drawable.icon_answer_positive_order_gray);
            orderType = ORDER_TYPE_CORRECT_RATE_POSITIVE;
            orderByCorrectRate();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The index is an adapter position, so it points into exercisesData in its current sort order.
     * The same position refers to a different exercise after a re-sort.
     */
    private void showReviewExerciseFragment(int index) {
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.back).setVisibility(View.GONE);
            // The plugin fragment is created only once. The list is passed only at creation, and
            // it keeps the same list object that this class goes on filling.
            if (exerciseReviewFragment == null) {
                exerciseReviewFragment = RePluginUtil.asInstance("wangxiao_plugin",
                        "com.valletix.wangxiao_plugin.ExerciseReviewFragment",
                        BaseFragment.class);
                Reflect.on(exerciseReviewFragment).call("setExerciseList", exercisesData, index, true);
                Reflect.on(exerciseReviewFragment).call("setIndex", index);
                Log.e("wzp", "index:"+index);
            }
            // The index moves to the tapped row. If it is already showing, that is all. Otherwise
            // it is added again, because hiding removes it but keeps the instance.
            Reflect.on(exerciseReviewFragment).call("setIndex", index);
            if (exerciseReviewFragment.isVisible()) {
                Log.e("wzp", "index:" + index);
            } else {
                activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.exercise_analyse, exerciseReviewFragment, EXERCISE_REVIEW_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Removes the fragment but keeps the instance, so the next showReviewExerciseFragment reuses
     * it and only resets its index.
     */
    private void hideReviewExerciseFragemtn() {
        if (exerciseReviewFragment != null && activity != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(exerciseReviewFragment).commitAllowingStateLoss();
        }
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    /**
     * Values of orderType: 1 sorts by answer order, 2 by correct rate.
     */
    private static int ORDER_TYPE_ANSWER_POSITIVE = 1;//答题顺序正序
    private static int ORDER_TYPE_CORRECT_RATE_POSITIVE = 2;//正确率正序
    private int orderType = ORDER_TYPE_ANSWER_POSITIVE;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        // Stage events are ignored while the activity has no current stage.
        if (activity.currentStage != null) {
            // An empty list counts as not loaded. After a failed request, or a response without
            // exercises, the next stage event fetches again.
            if (allExercisesData == null || allExercisesData.size() == 0) {//第一次去获取全部题目
                getWxActivity().getExercisesStatistics();
                getAllExerciseData();
            } else {
                // Other stage names are ignored. During "中断答题中" only the stage's exercise is
                // noted; a later "视频授课" event appends it, with any skipped ones, through
                // addExerciseData.
                if (activity.isCurrentStage("中断答题结果公示")) {
                    //刷新所有习题的正确率；
                    getWxActivity().getExercisesStatistics();
                } else if (activity.isCurrentStage("视频授课")){//视频授课阶段，添加当前习题数据
                    addExerciseData();
                } else if (activity.isCurrentStage("中断答题中")) {//中断答题阶段,添加已经做完的当前习题
                    getCurrentExercise(true);
                }
            }
        }
    }

    /**
     * Fetches the lesson's exercise review list, numbers it and appends rows up to the latest past
     * stage's exercise. It returns early while the activity is gone.
     */
    private void getAllExerciseData() {
        if (activity == null) {
            return;
        }
        // No request is made while the class or lesson id is unknown (-1).
        if (activity.getClassId() == -1 || activity.getLessonId() == -1) {
            return;
        }
        // With class id 12 and lesson id 34 the path ends in
        // /vschool/class/12/lesson/34/exercises_review after the base URL.
        String exerciseUrl = Utils.getBaseUrl(activity) + "/vschool/class/" + activity.getClassId() + "/lesson/" + activity.getLessonId() + "/exercises_review";
        ApiHandler.getBaseApi().getExerciseReview(exerciseUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ExerciseReview>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs before any onNext. The full list is emptied and the
                        // pending exercise is taken from the schedule before the response fills
                        // the list.
                        exerciseDisposable = d;
                        if (allExercisesData == null) {
                            allExercisesData = new ArrayList<>();
                        } else {
                            allExercisesData.clear();
                        }
                        // Notes the exercise of the latest past stage, so that addExerciseData in
                        // onNext appends everything up to it.
                        getCurrentExercise(false);
                    }

                    @Override
                    public void onNext(ExerciseReview data) {
                        exerciseReview = data;
                        if (exerciseReview != null && exerciseReview.exercises != null) {
                            allExercisesData.addAll(exerciseReview.exercises);
                            // Three exercises get index 1, 2 and 3 in server order.
                            // AnswerOrderComparetor sorts on these numbers.
                            for (int i = 0; i < allExercisesData.size(); i++) {
                                allExercisesData.get(i).index = i + 1;
                            }
                        }
                        // Also runs when the response had no exercises. The scan then finds
                        // nothing and no rows are appended.
                        addExerciseData();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only logged. The full list stays empty from onSubscribe, so the next
                        // stage event retries.
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Sets currentExercise to the first exercise of a stage. With false it searches the schedule
     * for a past stage; with true it reads the current stage's content.
     */
    private void getCurrentExercise(boolean isReading) {
        Type listType = new TypeToken<List<Exercise>>() {
        }.getType();
        JsonArray exerciseJson = null;
        if (!isReading) {//教学阶段
            List<Schedule.Stage> stages = getWxActivity().getScheduleData().stages;
            // The search walks backwards, so the last matching stage in schedule order wins.
            for (int i = stages.size()-1; i >=0 ; i--) {
                Schedule.Stage stage = stages.get(i);
                if (stage.content != null && stage.content.isJsonObject()) {
                    // A stage matches only if its content object has "exercises" and its state is
                    // "已过去". The "exercises" value must be a JSON array, or getAsJsonArray throws.
                    if (stage.content.getAsJsonObject().has("exercises") && stage.state.equals("已过去")) {
                        exerciseJson = stage.content.getAsJsonObject().get("exercises").getAsJsonArray();
                        break;
                    }
                }
            }
        } else {
            JsonObject content = activity.currentStage.content != null && activity.currentStage.content.isJsonObject()
                    ? activity.currentStage.content.getAsJsonObject() : null;
            if (content != null) {
                if (content.has("exercises")) {
                    exerciseJson = content.get("exercises").getAsJsonArray();
                }
            }
        }
        // If no array was found, currentExercise keeps whatever value it had before.
        if (exerciseJson != null) {
            Gson gson = new Gson();
            List<Exercise> exercises = gson.fromJson(exerciseJson, listType);
            if (exercises != null && exercises.size() > 0) {
                // Only the first exercise of the array is kept.
                currentExercise = exercises.get(0);
            }
        }
    }

    /**
     * 添加当前习题数据
     */
    private void addExerciseData() {
        if (exercisesData == null) {
            exercisesData = new ArrayList<>();
        }
        // Appends, in answer order, every exercise after the last shown one up to and including
        // the pending one, then clears the pending one. If the pending exercise is not in the full
        // list, nothing is appended and it stays pending.
        if (currentExercise != null) {
            if (allExercisesData != null) {
                // Sorting by answer order first makes the last shown row the highest-numbered one,
                // which the scan uses as the point after which new rows start.
                orderByAnswer();
                int start = -1;
                int end = -1;
                // Trace: the full list holds a,b,c,d,e, the shown list is a,b, and d is pending. b
                // matches at i=1, so end=1. d matches at i=3, so start=3. subList(2,4) then
                // appends c and d.
                for (int i = 0; i < allExercisesData.size(); i++) {
                    ExerciseReview.ExerciseReviewBean exerciseReview = allExercisesData.get(i);
                    if (exerciseReview.content.id == currentExercise.id) {
                        start = i;
                    }
                    if (exercisesData.size() > 0 && exercisesData.get(exercisesData.size()-1).content.id == exerciseReview.content.id) {
                        end = i;
                    }
                    if (start != -1) {
                        if (exercisesData.size() > 0) {
                            if (end != -1) {
                                // subList excludes its upper bound, so end+1 to start+1 covers the
                                // rows after the last shown one through the pending one.
                                exercisesData.addAll(allExercisesData.subList(end+1, start+1));
                                currentExercise = null;
                                break;
                            }
                        } else {
                            // With nothing shown yet, the first row through the pending one are
                            // added. When start is 0 both branches add the same single row.
                            if (start != 0) {
                                exercisesData.addAll(allExercisesData.subList(0, start+1));
                            } else {
                                exercisesData.add(exerciseReview);
                            }
                            currentExercise = null;
                            break;
                        }
                    }
                }
            }
            // Rates are copied onto every shown row, not just the new ones, by matching the id as
            // text. Id 57 matches exerciseId "57".
            if (exercisesData != null && rateList != null) {
                for (ExerciseReview.ExerciseReviewBean exerciseReviewBean: exercisesData) {
                    for (ExerciseCorrectRate exerciseCorrectRate: rateList) {
                        if (exerciseCorrectRate.exerciseId.equals(""+exerciseReviewBean.content.id)) {
                            exerciseReviewBean.correct_rate_total = exerciseCorrectRate.correct_rate;
                        }
                    }
                }
            }
            // Restores the active order. Under rate order, rows with equal rates stay in answer
            // order, because Collections.sort is stable and the list was just sorted by index.
            if (orderType == ORDER_TYPE_ANSWER_POSITIVE) {//默认做题顺序
                orderByAnswer();
            } else if (orderType == ORDER_TYPE_CORRECT_RATE_POSITIVE) {
                orderByCorrectRate();
            }
            adapter.notifyDataSetChanged();
            // Scrolls to the last row. Under answer order that is the newest exercise; under rate
            // order it is the lowest rate.
            rv_answer_record.scrollToPosition(exercisesData.size()-1);
        }
    }

    private void orderByAnswer() {
       if (exercisesData != null) {
           Collections.sort(exercisesData, new AnswerOrderComparetor());
       }
    }

    private void orderByCorrectRate() {
        if (exercisesData != null) {
            Collections.sort(exercisesData, new CorrectRateOrderComparetor());
        }
    }

    /**
     * Ascending by the 1-based index set when the full list was loaded.
     */
    private class AnswerOrderComparetor implements Comparator<ExerciseReview.ExerciseReviewBean> {

        @Override
        public int compare(ExerciseReview.ExerciseReviewBean o1, ExerciseReview.ExerciseReviewBean o2) {
            if (o1.index > o2.index) {
                return 1;
            } else if (o1.index == o2.index) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Descending by correct rate, so the highest rate comes first. Equal rates compare as 0.
     */
    private  class CorrectRateOrderComparetor implements Comparator<ExerciseReview.ExerciseReviewBean> {
        @Override
        public int compare(ExerciseReview.ExerciseReviewBean o1, ExerciseReview.ExerciseReviewBean o2) {
            if (o1.correct_rate_total > o2.correct_rate_total) {
                return -1;
            } else if (o1.correct_rate_total == o2.correct_rate_total) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Binds rows from the list passed in, which is the fragment's shared exercisesData.
     */
    class AnswerRecordAdapter extends RecyclerView.Adapter<AnswerHolder> {

        private List<ExerciseReview.ExerciseReviewBean> exercisesData;



        public AnswerRecordAdapter(List<ExerciseReview.ExerciseReviewBean> exercisesData) {
            this.exercisesData = exercisesData;
        }

        @NonNull
        @Override
        public AnswerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.layout_wx_answer_record_item, parent, false);
            return new AnswerHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final AnswerHolder holder, final int position) {
            ExerciseReview.ExerciseReviewBean exerciseReviewBean = exercisesData.get(position);
            // The number shown is the row position plus one, not the exercise's index, so under
            // rate order it shows the rank.
            holder.tv_answer_index.setText(""+(position+1));
            if (exerciseReviewBean.content != null) {
                if (exerciseReviewBean.content.question != null) {
                    if (exerciseReviewBean.content.question.text != null) {
                        holder.tv_answer_title.setText(exerciseReviewBean.content.question.text);
                    }
                }
            }
            // The stored rate is a fraction scaled by 100 for the two-decimal percent pattern, so
            // 0.875 shows as 87.50.
            holder.tv_collect_rate.setText(WxUtils.format("正确率%.2f%%", exerciseReviewBean.correct_rate_total*100));
            // Pressing up on the first row moves focus to the answer-order header, which re-sorts
            // by answer order as it gains focus.
            if (position == 0) {
                holder.answer_item.setNextFocusUpId(R.id.ll_order_answer_order);
            }
            // The position is captured at bind time and passed to the review screen as the index
            // into the shown list.
            holder.answer_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReviewExerciseFragment(position);
                }
            });
            // Focus style: the focused row shows its icon and turns its title and number blue;
            // losing focus restores grey.
            holder.answer_item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        holder.iv_focus_icon.setVisibility(View.VISIBLE);
                        //改变标题颜色和圆角方框颜色
                        holder.tv_answer_title.setTextColor(ContextCompat.getColor(activity, R.color.dialog_success_text_color));
                        holder.tv_answer_index.setTextColor(ContextCompat.getColor(activity, R.color.dialog_success_text_color));
                        holder.tv_answer_index.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_bg_blue));
                    } else {
                        holder.iv_focus_icon.setVisibility(View.INVISIBLE);
                        holder.tv_answer_title.setTextColor(ContextCompat.getColor(activity, R.color.actionbar_subtitle_color));
                        holder.tv_answer_index.setTextColor(ContextCompat.getColor(activity, R.color.actionbar_subtitle_color));
                        holder.tv_answer_index.setBackground(ContextCompat.getDrawable(activity, R.drawable.circle_bg));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // An adapter given null reports no rows.
            return exercisesData == null ? 0 : exercisesData.size();
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the row position.
            return position;
        }
    }

   /**
    * Row views of one answer record item, looked up once per holder.
    */
   class AnswerHolder extends RecyclerView.ViewHolder {

        ConstraintLayout answer_item;//改变背景颜色
        TextView tv_answer_index;//改变背景颜色
        TextView tv_answer_title;//改变标题字体颜色
        TextView tv_collect_rate;
        ImageView iv_focus_icon;//是否选中图标标记

        public AnswerHolder(View itemView) {
            super(itemView);
            answer_item = itemView.findViewById(R.id.answer_item);
            tv_answer_index = itemView.findViewById(R.id.tv_answer_index);
            tv_answer_title = itemView.findViewById(R.id.tv_answer_title);
            tv_collect_rate = itemView.findViewById(R.id.tv_collect_rate);
            iv_focus_icon = itemView.findViewById(R.id.iv_focus_icon);
        }
    }
}
