/*
 * Picks one of three displays for the interrupt result: the ViewStub-based InteruptResultHelper,
 * InteruptResultNewFragment, or InterruptResultForSchoolFragment. It routes show, hide and stage
 * ticks to whichever display is active. The constructor fixes the type, falling back to the common
 * layout on low-end devices, OTT or forced fullscreen, and show can switch to common again. The
 * two fragment types are put into R.id.fl_interupt_content with replace and removed by hide, so
 * their fields are non-null only between a show and the next hide.
 */
package com.jalrorix.wangxiao;

import android.os.Build;
import android.view.ViewStub;

import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.List;

public class InteruptResultBaseHelper {
    /**
     * The active layout type; show, hide and onStageTimeTick all switch on it.
     */
    private int interruptLayoutType = TYPE_COMMON;

    static final int TYPE_COMMON = 0;
    static final int TYPE_NEW_ANIM = 1;
    static final int TYPE_SCHOOL = 2;
    private WangXiaoActivity activity;
    private InteruptResultHelper interuptResultHelper;
    private InteruptResultNewFragment interuptResultNewFragment;
    private InterruptResultForSchoolFragment interruptResultForSchoolFragment;
    private final ViewStub resultView;

    public InteruptResultBaseHelper(WangXiaoActivity activity, ViewStub result_view, int type) {
        this.activity = activity;
        this.resultView = result_view;
        // && binds tighter than ||: the fallback applies to a non-school type when it is new-anim
        // on a low device, or when isOtt or forceFullscreen is set. Example: TYPE_NEW_ANIM on a
        // device below API 23 becomes TYPE_COMMON, while TYPE_SCHOOL with isOtt set stays
        // TYPE_SCHOOL. The device check only runs for TYPE_NEW_ANIM.
        if (type != TYPE_SCHOOL
                && (type == TYPE_NEW_ANIM && isDeviceIsOldOrLow() || activity.isOtt || activity.forceFullscreen)) {
            //如果是非学校直播间并且是新动画效果，判断设备性能，如果系统版本低于6.0或者内存低于2G则走老的效果
            type = TYPE_COMMON;
        }
        interruptLayoutType = type;
        // Only the common type creates the ViewStub-based helper now; show() creates it later
        // when another type falls back to the common layout.
        if (interruptLayoutType == TYPE_COMMON) {
            interuptResultHelper = new InteruptResultHelper(activity,result_view);
        }
    }
    /**
     * 判断当前设备是否老旧，低端机，内存小于2G或者版本小于6.0均为低端机
     */
    private boolean isDeviceIsOldOrLow() {
        // Below API 23 the device counts as low without reading memory; from API 23 on it counts
        // as low when WxUtils.getTotalMem() is below 2.0.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            if (WxUtils.getTotalMem() < 2.0){
                LoggerUtil.e("wzp", "当前设备系统内存低于2G或系统版本6.0以下");
                return true;
            }
        } else {
            LoggerUtil.e("wzp", "当前设备系统内存低于2G或系统版本6.0以下");
            return true;
        }
        return false;
    }

    public void onStageTimeTick(Schedule.Stage stage, int elapse) {
        // Each target is created only by the constructor or by show, so ticks before the first
        // show reach nothing.
        switch (interruptLayoutType) {
            case TYPE_COMMON:
                if(interuptResultHelper!=null){
                    interuptResultHelper.onStageTimeTick(stage, elapse);
                }
                break;
            case TYPE_NEW_ANIM:
                if(interuptResultNewFragment!=null){
                    interuptResultNewFragment.onStageTimeTick(stage, elapse);
                }
                break;
            case TYPE_SCHOOL:
                if(interruptResultForSchoolFragment!=null){
                    interruptResultForSchoolFragment.onStageTimeTick(stage, elapse);
                }
                break;
        }
    }

    public void show(boolean reset, List<PkResult> groups_results) {
        if(activity==null){
            return;
        }
        // Looks up the welcome user in the room data to learn whether they are an instructor.
        Room.User welcomeUser = activity.getRoomData().getUser(activity.welcome.id);
        // Forces the common layout for non-school-instructor viewers when the welcome user is an
        // instructor; the change stays in place for later hide and tick calls. The common helper
        // is built here when the session started with another layout.
        if(!activity.isSchoolInstructor && welcomeUser != null && welcomeUser.isInstructor()){
            // The new-anim fragment is removed while the type still says TYPE_NEW_ANIM, because
            // hide picks its branch from the type; after the switch below, hide would only reach
            // the common helper.
            if (interruptLayoutType == TYPE_NEW_ANIM) {
                hide();
            }
            interruptLayoutType = TYPE_COMMON;
            if (interuptResultHelper == null) {
                interuptResultHelper = new InteruptResultHelper(activity, resultView);
            }
        }
        switch (interruptLayoutType) {
            case TYPE_COMMON:
                if (interuptResultHelper != null) {
                    interuptResultHelper.show(reset, groups_results);
                }
                break;
            case TYPE_NEW_ANIM:
                //先移除老的，然后再创建一个新的显示
                interuptResultNewFragment = InteruptResultNewFragment.newInstance(reset);
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.fl_interupt_content, interuptResultNewFragment).commitAllowingStateLoss();
                break;
            case TYPE_SCHOOL:
                // groups_results is not passed on here; the school fragment reads the summary from
                // the activity itself.
                interruptResultForSchoolFragment = InterruptResultForSchoolFragment.newInstance();
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.fl_interupt_content, interruptResultForSchoolFragment).commitAllowingStateLoss();
                break;
        }
    }

    public void hide() {
        switch (interruptLayoutType) {
            case TYPE_COMMON:
                if(interuptResultHelper!=null){
                    interuptResultHelper.hide();
                }
                break;
            case TYPE_NEW_ANIM:
                if (interuptResultNewFragment != null && activity != null) {
                    activity.getSupportFragmentManager().beginTransaction().remove(interuptResultNewFragment).commitAllowingStateLoss();
                    // Clearing the field makes a repeated hide do nothing and stops tick
                    // forwarding until the next show.
                    interuptResultNewFragment = null;
                }
                break;
            case TYPE_SCHOOL:
                if (interruptResultForSchoolFragment != null && activity != null) {
                    activity.getSupportFragmentManager().beginTransaction().remove(interruptResultForSchoolFragment).commitAllowingStateLoss();
                    interruptResultForSchoolFragment = null;
                }
                break;
        }
    }

    /**
     * Only the common helper needs this setup step; for the fragment types it does nothing until
     * show has created the common helper.
     */
    public void initInteruptResult() {
        if(interuptResultHelper!=null){
            interuptResultHelper.initInteruptResult();
        }
    }
}
