package com.jalrorix.wangxiao;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.ImageUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.event.LongpollEvent;
import com.jalrorix.wangxiao.event.OnKeyDownBackEvent;
import com.jalrorix.wangxiao.util.BitmapUtil;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {

    private Races races;
    private Races.Result[] raceResults;
    private int raceCountdown;
    private int currentRaceIndex = -1;
    private int race_state = 0;
    private int evaluatePosition = -1;
    private boolean isShowEvaluate;
    private boolean isEvaluateAnim;
    private boolean isShareBitmapBuild;
    private ViewStub vsEvaluate;
    private ViewGroup evaluateLayout;
    private BaseFragment fullscreenFragment;
    private BaseFragment liveFragment;


    private void startLongPoll(int index) {
        // Stops any earlier poll before the callback is swapped, so messages from the previous
        // race are not parsed against the new index.
        LongpollHelper.getInstance().stop();
        LongpollHelper.getInstance().setCallback(new LongpollHelper.Callback() {
            @Override
            public void onMessage(JsonArray data) {
                parseMessage(index, data);
            }

            @Override
            public void onError(Throwable e) {

            }
        });
        Races.Race race = getRaces().get(index);
        LongpollHelper.getInstance().setTimeout(3);
        // The poll restarts from id 0 for every race, so the server may replay earlier messages.
        // parseMessage tolerates this because it replaces users it already holds instead of adding
        // duplicates.
        LongpollHelper.getInstance().setLast_id(0);
        LongpollHelper.getInstance().setMe(race.me);
        LongpollHelper.getInstance().start(getRealUrl(race.message_url));
    }

    private void parseMessage(int index, JsonArray data) {
        Races.Race race = getRaces().get(index);
        boolean hasNew = false;
        for (int i = 0; i < data.size(); i++) {
            JsonObject jsonObject = data.get(i).getAsJsonObject();
            String type = jsonObject.get("type").getAsString();
            JsonObject jdata = jsonObject.get("data").getAsJsonObject();
            switch (type) {
                case "welcome":
                    if (jdata.has("total_user_count")) {
                        race.total_user_count = jdata.get("total_user_count").getAsInt();
                    }
                    if (jdata.has("failed_user_count")) {
                        race.failed_user_count = jdata.get("failed_user_count").getAsInt();
                    }
                    if (jdata.has("reward_score")) {
                        race.reward_score = jdata.get("reward_score").getAsInt();
                    }
                    hasNew = true;
                    if (!jdata.has("user")) {
                        break;
                    }
                    JsonObject juser = jdata.get("user").getAsJsonObject();
                    Races.User user = new Gson().fromJson(juser, Races.User.class);
                    if (race.users == null) {
                        race.users = new ArrayList<>();
                    }
                    // Matching depends on Races.User.equals. A repeated welcome for the same user
                    // replaces the stored entry in place and keeps its position in the list.
                    if (race.users.contains(user)) {
                        int pos = race.users.indexOf(user);
                        race.users.set(pos, user);
                    } else {
                        race.users.add(user);
                    }
                    break;
                case "fail":
                    if (jdata.has("total_user_count")) {
                        race.total_user_count = jdata.get("total_user_count").getAsInt();
                    }
                    if (jdata.has("failed_user_count")) {
                        race.failed_user_count = jdata.get("failed_user_count").getAsInt();
                    }
                    if (jdata.has("reward_score")) {
                        race.reward_score = jdata.get("reward_score").getAsInt();
                    }
                    hasNew = true;
                    if (!jdata.has("user")) {
                        break;
                    }
                    JsonObject zjuser = null;
                    zjuser = jdata.get("user").getAsJsonObject();
                    long id = zjuser.get("id").getAsLong();
                    int chances = zjuser.get("chances").getAsInt();
                    // A fail message for a user not in the list is ignored apart from the counters
                    // above. A known user is moved to the end of the list with the updated
                    // chances.
                    Races.User fuser = race.getUser(id);
                    if (fuser != null) {
                        fuser.chances = chances;
                        // The remove and add happen only when fuser is not null. getUser finding a
                        // user implies race.users is not null here.
                        race.users.remove(fuser);
                        race.users.add(fuser);
                    }
                    break;
            }
        }
        // A single event is posted per batch, not one per message, and only if at least one
        // welcome or fail message arrived. Unknown message types change nothing.
        if (hasNew) {
            //通知刷新
            LoggerUtil.d("发送onLongpollMessage消息");
            EventBus.getDefault().post(new LongpollEvent());
        }
    }

    public void postRaceMessage(String json) {
        JsonParser parser = new JsonParser();
        JsonElement data = parser.parse(json);
        // Each request is retried up to 3 times before onError only logs the failure. The caller
        // is never told the message was lost.
        ApiHandler.getBaseApi().commonRequest(getRealUrl(getCurrentRace().message_url), data)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("postRaceMessage error: " + e);
                    }

                    @Override
                    public void onNext(ResponseBody data) {
                        log("postRaceMessage result: " + data);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void getRaceStatistics() {
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(races.statistics_url))
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("getRaceStatistics error: " + e);
                    }

                    @Override
                    public void onNext(JsonObject data) {
                        log("getRaceStatistics result: " + data);
                        if (liveFragment != null) {
                            liveFragment.onGetRaceStatistics(data.toString());
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public int getMyCurrentChance() {
        int chance = 0;
        // The race's own "me" record comes first. Otherwise the method falls back to finding the
        // welcome user's id in users, and it returns 0 when neither is available.
        if (getCurrentRace().me != null) {
            chance = getCurrentRace().me.chances;
        } else if (getCurrentRace().users != null) {
            for (Races.User user : getCurrentRace().users) {
                if (user.id == welcome.id) {
                    chance = user.chances;
                    break;
                }
            }
        }
        return chance;
    }

    public int getRaceCountdown() {
        return raceCountdown;
    }

    public List<Races.Race> getRaces() {
        return races.races;
    }

    public Races.Result[] getRaceResults() {
        return raceResults;
    }

    public Races.Rule getRule() {
        return races.rule;
    }

    public int getCurrentRaceIndex() {
        return currentRaceIndex;
    }

    public Races.Race getCurrentRace() {
        // This throws while currentRaceIndex is still -1, so callers such as postRaceMessage need
        // a race to have been selected first.
        return getRaces().get(currentRaceIndex);
    }

    public int getRaceState() {
        return race_state;
    }

    public void shareRaceImage(final Races.Winner me) {
        // The flag blocks overlapping builds while Glide is still loading. It is set before the
        // null check, so a call with a null winner or reward leaves it true and later calls return
        // at once.
        if (isShareBitmapBuild) {
            return;
        }
        isShareBitmapBuild = true;
        if (me == null || me.reward == null) {
            return;
        }
        GlideUtil.loadDrawable(this, me.thumbnail, 0, 0, false, 1, new GlideUtil.Callback() {
            @Override
            public void onResourceReady(Drawable drawable) {
                // The cast assumes Glide delivers a BitmapDrawable for the thumbnail; any other
                // drawable type throws here.
                Bitmap avatarBitmap = ((BitmapDrawable) drawable).getBitmap();
                Bitmap bitmap = BitmapUtil.getRaceShareBitmap(WangXiaoActivity.this, avatarBitmap, me);
                // The file name is stamped to the second, for example
                // race_image_20240101_120000.jpg, so two shares within the same second write to
                // the same cache file.
                String imgName = "race_image_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date())+".jpg";
                File file = new File(getCacheDir(), imgName);
                ImageUtil.compressBmpToFile(bitmap, Bitmap.CompressFormat.JPEG, 100, file);
                // The composed bitmap is recycled only after it has been written to the file. The
                // avatar bitmap belongs to Glide and is left alone.
                bitmap.recycle();
                showShareImage(file);
                isShareBitmapBuild = false;
            }

            @Override
            public void onLoadFailed(Drawable drawable) {
                isShareBitmapBuild = false;
            }
        });
    }

    /**
     * 显示快速评价
     */
    private void showEvaluate() {
        // The whole panel depends on the survey link. Without it nothing is inflated,
        // evaluateLayout stays null, and hideEvaluate must not be reached.
        if (room.links == null || TextUtils.isEmpty(room.links.get("survey"))) {
            Logger.d("无快速评价数据");
            return;
        }
        Logger.d("快速评价");
        isShowEvaluate = true;
        vsEvaluate = (ViewStub) findViewById(R.id.vs_evaluate);
        // ViewStub.inflate may only be called once per stub, so this method is meant to run at
        // most once per activity. A second call would find the stub already replaced.
        vsEvaluate.inflate();
        evaluateLayout = (ViewGroup) findViewById(R.id.layout_evaluate);

        final RxTimerUtil rxTimerUtil = new RxTimerUtil();
        // If the user does nothing for 10 s, a level-0 rating is submitted and the panel slides
        // away, the same as pressing close.
        rxTimerUtil.timer(10 * 1000, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(Long number) {

            }

            @Override
            public void onFinish() {
                Uri.Builder builder = Uri.parse(room.links.get("survey")).buildUpon();
                builder.appendQueryParameter("level", "0");
                submitEvaluate(builder.toString());
                hideEvaluate();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        final int[] imgResIds = {R.drawable.wx_ic_evaluate_1, R.drawable.wx_ic_evaluate_2, R.drawable.wx_ic_evaluate_3, R.drawable.wx_ic_evaluate_4, R.drawable.wx_ic_evaluate_5};
        final String[] strings = {"很差", "较差", "一般", "好", "很好"};
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RecyclerView.Adapter<ViewHolder>() {
            @Override
            @NonNull
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_evaluate, parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
                holder.iv.setImageResource(imgResIds[position]);
                holder.tv.setText(strings[position]);
                holder.tv.setTextColor(0xFF999999);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (evaluatePosition != -1) {
                            // The previously chosen item is rebound before evaluatePosition is
                            // overwritten, which resets its text colour to grey; doing it after
                            // the assignment would leave two items highlighted.
                            notifyItemChanged(evaluatePosition);
                        }
                        // Cancelling the 10-second timer here keeps its onFinish from also
                        // submitting level 0 after the user has already rated.
                        rxTimerUtil.cancel();
                        evaluatePosition = position;
                        holder.tv.setTextColor(0xFFFFCF0D);
                        holder.iv.setScaleX(0.2f);
                        holder.iv.setScaleY(0.2f);

                        SpringAnimation springAnimationX = new SpringAnimation(holder.iv, SpringAnimation.SCALE_X, 1);
                        springAnimationX.d().a(1500f);
                        springAnimationX.d().b(0.5f);
                        springAnimationX.a();
                        SpringAnimation springAnimationY = new SpringAnimation(holder.iv, SpringAnimation.SCALE_Y, 1);
                        springAnimationY.d().a(1500f);
                        springAnimationY.d().b(0.5f);
                        springAnimationY.a();

                        // The panel hides only when the X-axis spring settles, so the bounce is
                        // seen before the slide-out starts. The Y spring has the same settings and
                        // is assumed to finish together with it.
                        springAnimationX.a(new DynamicAnimation.OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd(DynamicAnimation dynamicAnimation, boolean canceled, float value, float velocity) {
                                hideEvaluate();
                            }
                        });
                        if (room.links != null && !TextUtils.isEmpty(room.links.get("survey"))) {
                            Uri.Builder builder = Uri.parse(room.links.get("survey")).buildUpon();
                            // Item positions 0..4 are sent as levels 1..5, so level 0 stays free
                            // for "closed or timed out without rating". For example, tapping the
                            // third face sends level=3.
                            builder.appendQueryParameter("level", position + 1 + "");
                            submitEvaluate(builder.toString());
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return strings.length;
            }

        });
        findViewById(R.id.iv_evaluate_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri.Builder builder = Uri.parse(room.links.get("survey")).buildUpon();
                builder.appendQueryParameter("level", "0");
                submitEvaluate(builder.toString());
                rxTimerUtil.cancel();
                hideEvaluate();
            }
        });

        Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        evaluateLayout.clearAnimation();
        evaluateLayout.startAnimation(inAnim);
    }

    private void submitEvaluate(String url) {
        com.jalrorix.wangxiao.api.ApiHandler.getBaseApi().postEvaluate(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<Void>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        Logger.d("提交评价成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d("提交评价失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void hideEvaluate() {
        // Guards against a second slide-out while one is running. Both the timer and a click can
        // call this, and without the guard the listener would run twice and the layout would
        // restart its animation.
        if (isEvaluateAnim) {
            return;
        }
        final Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        evaluateLayout.clearAnimation();
        isEvaluateAnim = true;
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                evaluateLayout.setVisibility(View.GONE);
                isEvaluateAnim = false;
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        evaluateLayout.startAnimation(outAnim);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        ImageView iv;
        TextView tv;

        ViewHolder(View v) {
            super(v);
            iv = (ImageView) v.findViewById(R.id.iv);
            tv = (TextView) v.findViewById(R.id.tv);
        }
    }

    private int FaceDetectRequestCode = 0x20;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FaceDetectRequestCode) {
            // The screen is unlocked for any result of the face-detect request, not only on
            // success.
            lockScreen(false);
            if (resultCode == RESULT_OK) {
                final View tipsView = findViewById(R.id.iv_face_tips);
                final View tipsView2 = findViewById(R.id.iv_face_tips_2);
                tipsView.setVisibility(View.VISIBLE);
                tipsView2.setVisibility(View.VISIBLE);
                tipsView.setAlpha(1f);
                tipsView2.setAlpha(1f);
                // The fade from 1 to 0 over 500 ms starts 3 s after face detection succeeds. The
                // views are hidden when the value reaches exactly 0, which is the animator's end
                // value.
                final ValueAnimator alphaAnim = ObjectAnimator.ofFloat(1f, 0f);
                alphaAnim.setDuration(500);
                alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        tipsView.setAlpha(value);
                        tipsView2.setAlpha(value);
                        if (value == 0) {
                            tipsView.setVisibility(View.GONE);
                            tipsView2.setVisibility(View.GONE);
                        }
                    }
                });
                tipsView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the fade if the activity is closing during the 3 s delay.
                        if (!isFinishing()) {
                            alphaAnim.start();
                        }
                    }
                }, 3000);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Digit keys pick an answer only while a quiz-style stage is showing: KEYCODE_1..9 map to
        // indices 0..8 and KEYCODE_0 maps to index 9, so "0" is the tenth option, as on a keyboard
        // row. Only ACTION_DOWN is consumed, so each key press selects once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (isCurrentStage("中断答题中") || isCurrentStage("课前预习")) && fullscreenFragment != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_0:
                    fullscreenFragment.selectIndex(9);
                    return true;
                case KeyEvent.KEYCODE_1:
                    fullscreenFragment.selectIndex(0);
                    return true;
                case KeyEvent.KEYCODE_2:
                    fullscreenFragment.selectIndex(1);
                    return true;
                case KeyEvent.KEYCODE_3:
                    fullscreenFragment.selectIndex(2);
                    return true;
                case KeyEvent.KEYCODE_4:
                    fullscreenFragment.selectIndex(3);
                    return true;
                case KeyEvent.KEYCODE_5:
                    fullscreenFragment.selectIndex(4);
                    return true;
                case KeyEvent.KEYCODE_6:
                    fullscreenFragment.selectIndex(5);
                    return true;
                case KeyEvent.KEYCODE_7:
                    fullscreenFragment.selectIndex(6);
                    return true;
                case KeyEvent.KEYCODE_8:
                    fullscreenFragment.selectIndex(7);
                    return true;
                case KeyEvent.KEYCODE_9:
                    fullscreenFragment.selectIndex(8);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)
                && (isCurrentStage("视频授课") || isCurrentStage("课间休息"))) {
            toggleControlBar(true);
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isSchoolInstructor) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag("ExerciseReviewFragmentTag");
            if (fragment != null && fragment.isVisible()) {
                transaction.remove(fragment);
                EventBus.getDefault().post(new OnKeyDownBackEvent());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isInvite) {
            // Any touch cancels the pending message 109 while inviting, so user activity resets
            // that delayed action.
            handler.removeMessages(109);
        }
        return super.dispatchTouchEvent(ev);
    }

}
