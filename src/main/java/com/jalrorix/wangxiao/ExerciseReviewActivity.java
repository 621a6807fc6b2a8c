/*
 * Shows the review for an exercise set. It fetches the review from the URL in the
 * "exercises_review_url" extra, then loads a fragment class from the "wangxiao_plugin" plugin and
 * hands it the exercise list by reflection. Playback state changes are passed on to that fragment
 * once it exists, and onDestroy cancels a fetch that is still running.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.ExerciseReview;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.joor.Reflect;

@Route(path = "/jalrorixWangXiao/exerciseReview")
public class ExerciseReviewActivity extends BaseActivity {

    Disposable disposable;
    ExerciseReview exerciseReview;
    BaseFragment exerciseReviewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These extras are put on the intent before super.onCreate, so they are already there when
        // BaseActivity.onCreate runs.
        getIntent().putExtra("hasIM", false);
        getIntent().putExtra("hasCamera", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_exercise_review);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initData();
    }

    private void initData() {
        String exerciseReviewUrl = getIntent().getStringExtra("exercises_review_url");
        ApiHandler.getBaseApi().getExerciseReview(exerciseReviewUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ExerciseReview>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(ExerciseReview response) {
                        // The fragment is created only after the data arrives; on error, the
                        // screen shows a toast and closes.
                        exerciseReview = response;
                        initFragment();
                    }

                    @Override
                    public void onError(Throwable e) {
                        toast("获取数据失败");
                        finish();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void initFragment() {
        // The fragment class is known only by name inside the plugin, so it is typed as
        // BaseFragment and setExerciseList is called reflectively.
        exerciseReviewFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.ExerciseReviewFragment", BaseFragment.class);
        Reflect.on(exerciseReviewFragment).call("setExerciseList", exerciseReview.exercises);
        // commitAllowingStateLoss allows the commit even if the response arrives after the
        // activity's state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.exercise_analyse, exerciseReviewFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void playStateChange(boolean isPlaying, int percent) {
        super.playStateChange(isPlaying, percent);
        // Changes reported before the fragment is attached are not passed on.
        if (exerciseReviewFragment != null) {
            exerciseReviewFragment.playStateChange(isPlaying, percent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
