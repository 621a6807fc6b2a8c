/*
 * Base class for fragments hosted by a BaseActivity, which it holds only between onAttach and
 * onDetach. Each instance gets a Handler that routes messages to handleMessage, and it is
 * subscribed to the default EventBus from onCreate until onDestroy. Most public methods are empty
 * hooks with neutral defaults, so a host can call them on any subclass and only overriding
 * fragments react. One cancellable delayed action per fragment is kept in rxTimerUtil, and
 * onDestroy cancels it along with any pending handler messages.
 */
package com.jalrorix.wangxiao;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;
import com.jalrorix.wangxiao.event.LongpollEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.util.RxTimerUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment implements Handler.Callback {
    /**
     * Null before onAttach and after onDetach, so code that runs outside that window must check
     * it.
     */
    protected BaseActivity activity;
    /**
     * Created in onCreate with this fragment as callback, so posted messages reach handleMessage;
     * null before onCreate.
     */
    protected Handler handler;
    protected static final String HONGBAO_ACCESS_YES = "YES";
    protected static final String HONGBAO_ACCESS_NO = "NO";

    protected WangXiaoActivity getWxActivity() {
        // Null when the host is another BaseActivity (ReviewActivity, the exercise screens) and
        // between onDetach and the next onAttach.
        return activity instanceof WangXiaoActivity ? (WangXiaoActivity) activity : null;
    }

    protected BaseActivity getBaseActivity() {
        return activity;
    }

    @SuppressWarnings("EmptyMethod")
    public void playUpdate(long current, long total, long cache) {

    }

    @SuppressWarnings("EmptyMethod")
    public void playStateChange(boolean isPlaying, int state) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires every host to extend BaseActivity; any other activity throws
        // ClassCastException here.
        activity = (BaseActivity) getActivity();
        LoggerUtil.d("fragment: " + toString() + " attach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        LoggerUtil.d("fragment: " + toString() + " detach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //观察者注册
        handler = new Handler(this);
        // EventBus rejects a subscriber class with no @Subscribe methods; the three empty handlers
        // below keep registration working even for subclasses that add none.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //观察者销毁
        EventBus.getDefault().unregister(this);
        // Cancelled so a delayHandle callback cannot fire after the fragment is destroyed.
        if (rxTimerUtil != null) {
            rxTimerUtil.cancel();
        }
        // A null token removes every pending message and runnable on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @SuppressWarnings("EmptyMethod")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(FinishExerciseEvent event) {

    }

    @SuppressWarnings("EmptyMethod")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLongpollMessage(LongpollEvent event) {

    }

    @SuppressWarnings("EmptyMethod")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserJoin(NewEnterEvent event) {

    }

    public View getFocusView() {
        return null;
    }

    @SuppressWarnings("EmptyMethod")
    public void handleEngineInit(boolean success){

    }

    @SuppressWarnings("EmptyMethod")
    public void handleEngineVolume(int volume){

    }

    @SuppressWarnings("EmptyMethod")
    public void handleEngineResult(EvalResult evalResult){

    }

    public interface CompetitionShareCallBack {
        void share(Bitmap bitmap);
    }

    /**
     * Set by the host through setCompetitionShareCallBack and may still be null when a subclass
     * wants to share.
     */
    protected CompetitionShareCallBack mCompetitionShareCallBack;

    public void setCompetitionShareCallBack(CompetitionShareCallBack callBack) {
        this.mCompetitionShareCallBack = callBack;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public boolean handleMessage(Message msg) {
        // Returning false tells the Handler the message was not consumed, so it falls through to
        // Handler's own handleMessage.
        return false;
    }


    /**
     * At most one pending delayed action; delayHandle replaces it.
     */
    protected RxTimerUtil rxTimerUtil;

    /**
     * Any earlier timer is cancelled first, so only the latest request stays pending:
     * delayHandle(3000, a) followed 500 ms later by delayHandle(1000, b) leaves only b scheduled.
     */
    public void delayHandle(long delayTime, RxTimerUtil.IRxNext next){
        if (rxTimerUtil != null) {
            rxTimerUtil.cancel();
        }
        rxTimerUtil = new RxTimerUtil();
        rxTimerUtil.timer(delayTime, next);
    }

    public Bitmap getScreenShot() {
        return null;
    }

    @SuppressWarnings("EmptyMethod")
    public void onStageTimeTick(Schedule.Stage stage, int time){

    }

    @SuppressWarnings("EmptyMethod")
    public void onRaceTimeTick(Races.Race race, int time){

    }

    public void onGetRaceResult(Races.Result result){

    }

    public void onGetRaceStatistics(String content) {

    }

    @SuppressWarnings("EmptyMethod")
    public void selectIndex(int index){

    }
}
