/*
 * Runs an exercise check session. It loads a VerifyExercise from the URL passed as
 * exercise_info_url, merges the exercises of all its interrupts into one list, and shows them in a
 * fragment created from the wangxiao_plugin plugin. The back button toggles an analysis panel that
 * holds a second plugin fragment, built from the same exercises with empty answers. Methods on
 * both plugin fragments are called by name through reflection. Engine callbacks are passed on to
 * the fragments, and number keys pick options. checkExercise posts to a URL and, on success, tells
 * the verify fragment to advance.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.ExerciseReview;
import com.jalrorix.wangxiao.bean.VerifyExercise;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.joor.Reflect;

@Route(path = "/jalrorixWangXiao/verifyExercise")
public class VerifyExerciseActivity extends BaseActivity {
    VerifyExercise verifyExercise;
    List<Exercise> allExercises;
    BaseFragment exerciseVerifyFragment;
    BaseFragment exerciseReviewFragment;
    Disposable disposable;
    View analyseLayout;

    @Override
    protected void onCreate(Bundle bundle) {
        // Set before super.onCreate runs, so the intent already carries both false extras while
        // the base class is created.
        getIntent().putExtra("hasIM", false);
        getIntent().putExtra("hasCamera", false);
        super.onCreate(bundle);
        // Keeps the screen on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_wx_verify);
        analyseLayout = findViewById(R.id.exercise_analyse_layout);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExerciseAnalyse();
            }
        });
        // The engine starts before the data loads. An initResult that arrives before the verify
        // fragment exists is dropped by that method's null check.
        initEngine();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the exercise load if it is still running, so onNext can't build fragments after
        // destruction.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private void initData() {
        String url = getIntent().getStringExtra("exercise_info_url");
        Observer<VerifyExercise> observer = new Observer<VerifyExercise>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Stored so that onDestroy can cancel the exercise load.
                VerifyExerciseActivity.this.disposable = disposable;
            }

            @Override
            public void onNext(VerifyExercise verifyExercise) {
                VerifyExerciseActivity.this.verifyExercise = verifyExercise;
                allExercises = new ArrayList<>();
                // Exercises are joined in interrupt order; for example, interrupts holding 3 and 2
                // exercises give a list of 5, indexed 0 to 4.
                for (VerifyExercise.Interrupt interrupt : verifyExercise.interrupts) {
                    allExercises.addAll(interrupt.exercises);
                }
                initFragment();
            }

            @Override
            public void onError(Throwable throwable) {
                // Any load failure shows a toast and closes the activity.
                toast("获取数据失败");
                finish();
            }

            @Override
            public void onComplete() {

            }
        };
        ApiHandler.getBaseApi().getExercises(url).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    public void checkExercise(String url) {
        Observer<ResponseBody> observer = new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(ResponseBody responseBody) {
                Logger.d(responseBody.toString());
                // After a successful submit, the verify fragment's method named next is called by
                // reflection; the response itself is only logged.
                Reflect.on(exerciseVerifyFragment).call("next");
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.e(throwable, throwable.toString());
                // On failure only a toast is shown, and the fragment stays on its current
                // exercise.
                toast("提交出错");
            }

            @Override
            public void onComplete() {
            }
        };
        com.jalrorix.commonlib.common.ApiHandler.getBaseApi()
                .commonRequest(url, new JsonObject())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    private void initFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String wangxiaoPlugin = "wangxiao_plugin";
        // The fragment is created from the plugin by class name. Its initData must be called with
        // the response and the merged list before the fragment is committed.
        String ExerciseVerifyFragmentClass = "com.valletix.wangxiao_plugin.ExerciseVerifyFragment";
        exerciseVerifyFragment = RePluginUtil.asInstance(wangxiaoPlugin, ExerciseVerifyFragmentClass, BaseFragment.class);
        Reflect.on(exerciseVerifyFragment).call("initData", verifyExercise,allExercises);
        ft.replace(R.id.exercise, exerciseVerifyFragment, "中断答题中");
        // commitAllowingStateLoss lets the commit proceed even if the activity state has already
        // been saved, for example when the network reply lands after the activity has been paused.
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds one review entry per exercise in the merged order, each with an empty my_answer;
     * before the data arrives it returns an empty list.
     */
    private List<ExerciseReview.ExerciseReviewBean> getExerciseReview() {
        List<ExerciseReview.ExerciseReviewBean> exerciseReviewBeans = new ArrayList<>();
        if (allExercises == null) {
            return exerciseReviewBeans;
        }
        for (Exercise exercise:allExercises) {
            ExerciseReview.ExerciseReviewBean bean = new ExerciseReview.ExerciseReviewBean();
            bean.content = exercise;
            bean.my_answer = "";
            exerciseReviewBeans.add(bean);
        }
        return exerciseReviewBeans;
    }

    public void showExerciseAnalyse() {
        // Panel visibility and the fragment toggle together: one call shows the panel and adds the
        // review fragment, and the next hides it and removes that fragment.
        if (analyseLayout.getVisibility() == View.VISIBLE) {
            analyseLayout.setVisibility(View.GONE);
        } else {
            analyseLayout.setVisibility(View.VISIBLE);
        }
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.exercise_analyse);
        if (fragment == null) {
            String wangxiaoPlugin = "wangxiao_plugin";
            String ExerciseReviewFragmentClass = "com.valletix.wangxiao_plugin.ExerciseReviewFragment";
            exerciseReviewFragment = RePluginUtil.asInstance(wangxiaoPlugin, ExerciseReviewFragmentClass, BaseFragment.class);
            // The review list is built at the moment the panel opens, so it holds whatever
            // exercises have loaded by then.
            Reflect.on(exerciseReviewFragment).call("setExerciseList", getExerciseReview());
            manager.beginTransaction().replace(R.id.exercise_analyse, exerciseReviewFragment).commitAllowingStateLoss();
        } else {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void playStateChange(boolean state, int duration) {
        super.playStateChange(state, duration);
        // Each engine callback is handled by the base activity first, then passed to whichever
        // fragments exist; only play state reaches the review fragment.
        if (exerciseVerifyFragment != null) {
            exerciseVerifyFragment.playStateChange(state, duration);
        }
        if (exerciseReviewFragment != null) {
            exerciseReviewFragment.playStateChange(state, duration);
        }
    }

    @Override
    public void initResult(boolean success, int i1, String s) {
        super.initResult(success, i1, s);
        if (exerciseVerifyFragment != null) {
            exerciseVerifyFragment.handleEngineInit(success);
        }
    }

    @Override
    public void onVolume(int volume) {
        super.onVolume(volume);
        if (exerciseVerifyFragment != null) {
            exerciseVerifyFragment.handleEngineVolume(volume);
        }
    }

    @Override
    public void onResult(EvalResult result) {
        super.onResult(result);
        if (exerciseVerifyFragment != null) {
            exerciseVerifyFragment.handleEngineResult(result);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (exerciseVerifyFragment != null) {
            // Number keys do nothing until the verify fragment exists. Only key-down is consumed,
            // so key-up and other keys fall through to the default dispatch.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // 数字键 1-9 选第 1-9 项，0 选第 10 项
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_0:
                        exerciseVerifyFragment.selectIndex(9);
                        return true;
                    case KeyEvent.KEYCODE_1:
                        exerciseVerifyFragment.selectIndex(0);
                        return true;
                    case KeyEvent.KEYCODE_2:
                        exerciseVerifyFragment.selectIndex(1);
                        return true;
                    case KeyEvent.KEYCODE_3:
                        exerciseVerifyFragment.selectIndex(2);
                        return true;
                    case KeyEvent.KEYCODE_4:
                        exerciseVerifyFragment.selectIndex(3);
                        return true;
                    case KeyEvent.KEYCODE_5:
                        exerciseVerifyFragment.selectIndex(4);
                        return true;
                    case KeyEvent.KEYCODE_6:
                        exerciseVerifyFragment.selectIndex(5);
                        return true;
                    case KeyEvent.KEYCODE_7:
                        exerciseVerifyFragment.selectIndex(6);
                        return true;
                    case KeyEvent.KEYCODE_8:
                        exerciseVerifyFragment.selectIndex(7);
                        return true;
                    case KeyEvent.KEYCODE_9:
                        exerciseVerifyFragment.selectIndex(8);
                        return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
