/*
 * Shows one-time hint bubbles in a lesson-watching activity, one at a time in a chain. showWxGuide
 * asks getNextGuide for the first guide that fits the current screen mode, device type and tab,
 * and saveGuide both checks and records in preferences that it was shown for this class.
 * adjustPosition then places one shared static PopupWindow beside the target view, startAnim
 * springs it open, and a 3-second timer closes it and calls showWxGuide again until no guide is
 * left. showSpecialWxGuide shows a single named guide through the same popup, and hideGuide
 * cancels the timer and closes the popup, which ends the chain.
 */
package com.jalrorix.wangxiao.util.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.animation.SpringAnimation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.CameraFragment;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.util.WxUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * Lint warning suppressed because the popup and its text view, both built from an activity
 * context, are kept in static fields; adjustPosition rebuilds them when a different context
 * arrives.
 */
@SuppressLint("StaticFieldLeak")
public class GuideHelper {

    /**
     * Single popup shared by every guide; null until adjustPosition first builds it.
     */
    private static PopupWindow mPopupWindow;
    /**
     * Pending 3-second timer of the current guide. Disposing it, as hideGuide does, stops both the
     * auto-dismiss and the step to the next guide.
     */
    public static Disposable mDisposable;
    /**
     * Text view inside mPopupWindow; its context tells adjustPosition whether the popup belongs to
     * the current activity.
     */
    private static TextView mTvGuide;
    /**
     * Records classId under the guide's preference key and returns true only when it is newly
     * stored. The stored set holds the class IDs that already saw this guide, so a guide appears
     * at most once per class and for at most three classes: with {"7","9","12"} stored, class 15
     * gets false without a write, and class 9 again gets false because add fails.
     */
    private static boolean saveGuide(Context context, String key, long classId) {
        HashSet<String> signs = PreferenceUtil.getGuideByKey(context, key);
        // A missing preference counts as an empty set, so the first call for a key stores and
        // returns true.
        if (signs == null) signs = new HashSet<>();
        if (signs.size() >= 3) return false; //只显示3次
        if (signs.add(String.valueOf(classId))) {
            PreferenceUtil.saveGuideByKey(context, key, signs);
            return true;
        }
        return false;
    }

    /**
     * Returns the key of the first unseen guide for the current screen mode (0 portrait, 1 split,
     * 2 full), or -1 when none is left. The order of checks sets the order in which guides are
     * shown. Each passing saveGuide also marks its guide as shown.
     */
    private static int getNextGuide(Context context, long classId) {
        // The cast relies on the only caller, showWxGuide, which takes a WangXiaoActivity.
        WangXiaoActivity activity = (WangXiaoActivity) context;
        if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) { //竖屏
            if (saveGuide(context, GuideInfo.SCREEN_SHOT_NOTE_PORTRAIT.getValue(), classId) && activity.hasScreenCut) { //截屏笔记
                return GuideInfo.SCREEN_SHOT_NOTE_PORTRAIT.getKey();
            }
            // On tab 0 the score-rule guide is tried only once the schoolmate guide is no longer
            // new for this class.
            if (activity.getTabPosition() == 0) {
                if (saveGuide(context, GuideInfo.SCHOOLMATE_WATCH.getValue(), classId)) {
                    return GuideInfo.SCHOOLMATE_WATCH.getKey();
                } else if (saveGuide(context, GuideInfo.SCORE_RULE.getValue(), classId)) {
                    return GuideInfo.SCORE_RULE.getKey();
                }
            } else if (activity.getTabPosition() == 1) {
                if (saveGuide(context, GuideInfo.WATCH_TEACHER_INFO.getValue(), classId)) {
                    return GuideInfo.WATCH_TEACHER_INFO.getKey();
                }
            }

            // Tablets get the split-screen hint and phones the full-screen hint; showWxGuide
            // anchors both on the same rotate image.
            if (WxUtils.isTablet(context)) {//平板
                if (saveGuide(context, GuideInfo.PORTRAIT_SPLIT_SCREEN_WATCH.getValue(), classId)) {
                    return GuideInfo.PORTRAIT_SPLIT_SCREEN_WATCH.getKey();
                }
            } else {
                if (saveGuide(context, GuideInfo.PORTRAIT_FULL_SCREEN_WATCH.getValue(), classId)) {
                    return GuideInfo.PORTRAIT_FULL_SCREEN_WATCH.getKey();
                }
            }
        } else if (activity.getScreenMode() == WangXiaoActivity.MODE_LANDSCRAPE) {

            if (saveGuide(context, GuideInfo.SCREEN_SHOT_NOTE_SPLIT.getValue(), classId) && activity.hasScreenCut) { //截屏笔记
                return GuideInfo.SCREEN_SHOT_NOTE_SPLIT.getKey();
            }

            // The BULLET_SPLIT_SCREEN hint is skipped while the activity forces full screen.
            if (saveGuide(context,GuideInfo.BULLET_SPLIT_SCREEN.getValue(),classId) && !activity.getForceFullscreen()) {
                return GuideInfo.BULLET_SPLIT_SCREEN.getKey();
            }

            if (saveGuide(context, GuideInfo.SPLIT_FULL_SCREEN_WATCH.getValue(), classId)) {
                return GuideInfo.SPLIT_FULL_SCREEN_WATCH.getKey();
            }
        } else if (activity.getScreenMode() == WangXiaoActivity.MODE_FULLSCREEN) {//全屏

            // In full screen the exit hint for the device type is tried first, then the screenshot
            // note, then BULLET_FULL_SCREEN.
            if (WxUtils.isTablet(activity)) {
                if (saveGuide(context, GuideInfo.EXIT_FULL_WATCH_SPLIT.getValue(), classId)) {//退出全屏平板专用,放在第一个
                    return GuideInfo.EXIT_FULL_WATCH_SPLIT.getKey();
                }
            } else {
                if (saveGuide(context, GuideInfo.EXIT_FULL_WATCH_PORTRAIT.getValue(), classId)) {//退出全屏手机专用,放在第一个
                    return GuideInfo.EXIT_FULL_WATCH_PORTRAIT.getKey();
                }
            }

            if (saveGuide(context, GuideInfo.SCREEN_SHOT_NOTE_FULL.getValue(), classId) && activity.hasScreenCut) { //截屏笔记,放在第二个
                return GuideInfo.SCREEN_SHOT_NOTE_FULL.getKey();
            }

            if (saveGuide(context,GuideInfo.BULLET_FULL_SCREEN.getValue(),classId) && !activity.getForceFullscreen()) {
                return GuideInfo.BULLET_FULL_SCREEN.getKey();
            }

            if (WxUtils.isTablet(context)) {
                if (saveGuide(context, GuideInfo.EXIT_FULL_WATCH_SPLIT.getValue(), classId)) {//退出全屏平板专用
                    return GuideInfo.EXIT_FULL_WATCH_SPLIT.getKey();
                }
            } else {
                if (saveGuide(context, GuideInfo.EXIT_FULL_WATCH_PORTRAIT.getValue(), classId)) {//退出全屏手机专用
                    return GuideInfo.EXIT_FULL_WATCH_PORTRAIT.getKey();
                }
            }
        }

        // Reached only when no mode branch returned; the camera hint needs a camera fragment that
        // is shown and detecting.
        CameraFragment cameraFragment = activity.getCameraFragment();
        if (cameraFragment != null && cameraFragment.isShowAndDetect()) {
            if (saveGuide(context, GuideInfo.CAMERA_OPEN.getValue(), classId)) { //摄像头,放在最后
                return GuideInfo.CAMERA_OPEN.getKey();
            }
        }
        // -1 tells showWxGuide to stop the chain.
        return -1;
    }

    /**
     * Starts or continues the guide chain. Each call shows at most one guide and schedules the
     * next call 3 seconds later, so the chain stops once getNextGuide returns -1 or hideGuide
     * disposes the timer. Old devices and isOtt activities get no guides.
     */
    public static void showWxGuide(final WangXiaoActivity context, final long classId) {
        if (context.isOldDevice() || context.isOtt) {
            return;
        }
        View root = null;
        String info = "";

        final int need = getNextGuide(context, classId);
        if (need == -1) return;
        // Clears the previous timer and popup so only one guide and one pending timer exist at a
        // time.
        hideGuide();

        // Branches that anchor on a main-fragment control call showControlBar first, and the timer
        // callback later hides the bar for those same keys; the teacher, schoolmate, score and
        // camera guides leave the bar alone.
        if (need == GuideInfo.SCREEN_SHOT_NOTE_PORTRAIT.getKey()) {
            context.getMainFragment().showControlBar();
            root = context.getMainFragment().getSimpleVideoCutView();
            info = GuideInfo.SCREEN_SHOT_NOTE_PORTRAIT.getInfo();

        } else if (need == GuideInfo.PORTRAIT_FULL_SCREEN_WATCH.getKey()) {
            context.getMainFragment().showControlBar();
            root = context.getMainFragment().getPortScreenChangeImg();
            info = GuideInfo.PORTRAIT_FULL_SCREEN_WATCH.getInfo();

        } else if (need == GuideInfo.PORTRAIT_SPLIT_SCREEN_WATCH.getKey()) {
            context.getMainFragment().showControlBar();
            root = context.getMainFragment().getPortScreenChangeImg();
            info = GuideInfo.PORTRAIT_SPLIT_SCREEN_WATCH.getInfo();

        } else if (need == GuideInfo.BULLET_FULL_SCREEN.getKey()) {
            context.getMainFragment().showControlBar();
            root = context.getMainFragment().getFullBulletView();
            info = GuideInfo.BULLET_FULL_SCREEN.getInfo();

        } else if (need == GuideInfo.BULLET_SPLIT_SCREEN.getKey()) {
            context.getMainFragment().showControlBar();
            root = context.getMainFragment().getSimpleControlBar();
            info = GuideInfo.BULLET_SPLIT_SCREEN.getInfo();

        } else if (need == GuideInfo.EXIT_FULL_WATCH_PORTRAIT.getKey()) {
            context.getMainFragment().showControlBar();
            root = context.getMainFragment().getSimpleBackButton();
            info = GuideInfo.EXIT_FULL_WATCH_PORTRAIT.getInfo();

        } else if (need == GuideInfo.EXIT_FULL_WATCH_SPLIT.getKey()) {
            context.getMainFragment().showControlBar();
            root = context.getMainFragment().getFullBackButton();
            info = GuideInfo.EXIT_FULL_WATCH_SPLIT.getInfo();
        } else if (need == GuideInfo.WATCH_TEACHER_INFO.getKey()) {
            root = context.getTeacherView();
            info = GuideInfo.WATCH_TEACHER_INFO.getInfo();

        } else if (need == GuideInfo.SCHOOLMATE_WATCH.getKey()) {
            root = context.getSchoolmateView();
            info = GuideInfo.SCHOOLMATE_WATCH.getInfo();

        } else if (need == GuideInfo.SCORE_RULE.getKey()) {
            root = context.getScoreProblemView();
            info = GuideInfo.SCORE_RULE.getInfo();

        } else if (need == GuideInfo.SCREEN_SHOT_NOTE_FULL.getKey()) {
            context.getMainFragment().showControlBar();
            root = context.getMainFragment().getFullVideoCutView();
            info = GuideInfo.SCREEN_SHOT_NOTE_FULL.getInfo();

        } else if (need == GuideInfo.SPLIT_FULL_SCREEN_WATCH.getKey()) {
            root = context.getMainFragment().getLandFullScreenView();
            context.getMainFragment().showControlBar();
            info = GuideInfo.SPLIT_FULL_SCREEN_WATCH.getInfo();

        } else if (need == GuideInfo.SCREEN_SHOT_NOTE_SPLIT.getKey()) {
            context.getMainFragment().showControlBar();
            root = context.getMainFragment().getSimpleControlBar();
            info = GuideInfo.SCREEN_SHOT_NOTE_SPLIT.getInfo();

        } else if (need == GuideInfo.CAMERA_OPEN.getKey()) {
            CameraFragment fragment = context.getCameraFragment();
            // A missing camera fragment leaves root null while info is still set, so
            // adjustPosition returns early and the timer below still runs, moving on to the next
            // guide.
            root = fragment != null ? fragment.getCameraFrame() : null;
            info = GuideInfo.CAMERA_OPEN.getInfo();
        }

        // Only an unmatched key leaves info empty; then nothing is shown and no timer is set,
        // which ends the chain.
        if (TextUtils.isEmpty(info)) return;
        adjustPosition(context, root, info, need);

        // timer emits once after 3000 ms; observeOn moves the callback to the main thread, where
        // the popup and views may be touched.
        mDisposable = Observable.timer(3000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }

                        if (need == GuideInfo.SCREEN_SHOT_NOTE_PORTRAIT.getKey()
                                || need == GuideInfo.SCREEN_SHOT_NOTE_SPLIT.getKey()
                                || need == GuideInfo.SCREEN_SHOT_NOTE_FULL.getKey()
                                || need == GuideInfo.PORTRAIT_SPLIT_SCREEN_WATCH.getKey()
                                || need == GuideInfo.PORTRAIT_FULL_SCREEN_WATCH.getKey()
                                || need == GuideInfo.BULLET_FULL_SCREEN.getKey()
                                || need == GuideInfo.BULLET_SPLIT_SCREEN.getKey()
                                || need == GuideInfo.SPLIT_FULL_SCREEN_WATCH.getKey()
                                || need == GuideInfo.EXIT_FULL_WATCH_SPLIT.getKey()
                                || need == GuideInfo.EXIT_FULL_WATCH_PORTRAIT.getKey()) {
                            context.getMainFragment().hideControlBar();
                        }

                        // Recursing shows the next guide; saveGuide has already recorded this one,
                        // so getNextGuide moves past it.
                        showWxGuide(context, classId);
                    }
                });

    }

    /**
     * Shows one named guide anchored on the given view, outside the chain order, using getLessonId
     * as the class id for saveGuide.
     */
    public static void showSpecialWxGuide(Context context, View root, GuideInfo guideInfo) {
        if (!(context instanceof WangXiaoActivity)) {
            return;
        }
        WangXiaoActivity activity = (WangXiaoActivity) context;
        if (activity.isOldDevice() || activity.isOtt)
            return;
        final long classId = activity.getLessonId();
        // Shown only the first time for this lesson and while fewer than three lessons have seen
        // it, per saveGuide.
        if (saveGuide(context, guideInfo.getValue(), classId)) {
            if (root != null) {
                hideGuide();
                adjustPosition(context, root, guideInfo.getInfo(), guideInfo.getKey());
                mDisposable = Observable.timer(3000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) {
                                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                                    mPopupWindow.dismiss();
                                }
                                // Only the teacher-info guide hands over to the main chain after
                                // it closes; other special guides just close.
                                if (guideInfo.getKey() == GuideInfo.WATCH_TEACHER_INFO.getKey()) {
                                    showWxGuide(activity, classId);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Builds the shared popup for this activity unless it already was, then places it next to root,
     * using screen pixels and a bubble of 197x85dp. Some keys override the anchor position and size
     * with fixed dp values. Any exception is swallowed and leaves the popup hidden.
     */
    private static void adjustPosition(Context context, View root, String info, int key) {
        if (root == null) return;
        // Rebuilt on first use or when the stored text view came from another context, so a new
        // activity gets its own popup.
        if (mPopupWindow == null || mTvGuide.getContext() != context) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.layout_pop_guide, null);
            mTvGuide = contentView.findViewById(R.id.tv_guide);
            mPopupWindow = new PopupWindow(contentView, Utils.dp2px(context, 210),WindowManager.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
            // With a background set, outside-touchable plus focusable lets a tap outside the
            // bubble dismiss it.
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setFocusable(true);
        }
        try {
            // The cast sits inside try, so a context that is not a WangXiaoActivity ends here with
            // a printed stack trace and no popup.
            WangXiaoActivity activity = (WangXiaoActivity) context;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Status bar height counts only outside full screen; it shifts the vertical ratio
            // below and the portrait video anchor.
            int status = 0;
            if (activity.getScreenMode() != WangXiaoActivity.MODE_FULLSCREEN) {
                status = Utils.getStatusBarHeight(context);
            }

            int[] pos = new int[2];
            root.getLocationOnScreen(pos);
            int height = Utils.dp2px(context, 85);
            int width = Utils.dp2px(context, 197);
            float ratioX, ratioY;
            int contentHeight = root.getHeight();
            int contentWidth = root.getWidth();
            // Per-key overrides replace the anchor's screen position and size with fixed dp
            // values, treating the target as a smaller region than root, such as a 47dp square.
            if (key == GuideInfo.WATCH_TEACHER_INFO.getKey()) {
                pos[0] = Utils.dp2px(context, 35);
            } else if (key == GuideInfo.BULLET_SPLIT_SCREEN.getKey()) {
                pos[0] = Utils.dp2px(context, 53);
                // Moves the target to the bottom 47dp of root, 53dp from the screen's left edge.
                pos[1] =  pos[1] + contentHeight - Utils.dp2px(context, 47);
                contentWidth = Utils.dp2px(context, 47);
                contentHeight = Utils.dp2px(context, 47);
            } else if (key == GuideInfo.BULLET_FULL_SCREEN.getKey()) {
                contentWidth = Utils.dp2px(context, 47);
                contentHeight = Utils.dp2px(context, 47);
                // Target is a 47dp square at the very bottom of the screen.
                pos[1] = metrics.heightPixels - contentHeight;
                pos[0] = Utils.dp2px(context, 53);
            } else if (key == GuideInfo.SCREEN_SHOT_NOTE_SPLIT.getKey()) {
                pos[0] = Utils.dp2px(context, 6);
                pos[1] =  pos[1] + contentHeight - Utils.dp2px(context, 47);
                contentWidth = Utils.dp2px(context, 47);
                contentHeight = Utils.dp2px(context, 47);
            } else if (key == GuideInfo.EXIT_FULL_WATCH_PORTRAIT.getKey() || key == GuideInfo.EXIT_FULL_WATCH_SPLIT.getKey()) {
                pos[0] = Utils.dp2px(context, 6);
                contentWidth = Utils.dp2px(context, 47);
                contentHeight = Utils.dp2px(context, 47);
            } else if (key == GuideInfo.PORTRAIT_FULL_SCREEN_WATCH.getKey() || key == GuideInfo.PORTRAIT_SPLIT_SCREEN_WATCH.getKey()) {
                // Target sits 6dp from the right edge at the bottom of a 16:9 area as wide as the
                // screen and starting below the status bar: for a 1080px-wide screen, 1080*9/16 =
                // 607 in integer math, plus status, minus the anchor height.
                pos[0] = metrics.widthPixels - contentWidth - Utils.dp2px(context, 6);
                pos[1] = metrics.widthPixels * 9 / 16 + status - contentHeight;
            } else if (key == GuideInfo.SCORE_RULE.getKey()) {
                contentWidth = Utils.dp2px(context, 15);
                // Only the rightmost 15dp of root is targeted.
                pos[0] += root.getWidth() - Utils.dp2px(context, 15);
            } else if (key == GuideInfo.SCHOOLMATE_WATCH.getKey()) {
                contentWidth = Utils.dp2px(context, 100);
                contentHeight = Utils.dp2px(context, 100);
                pos[0] += Utils.dp2px(context, 35);
            } else if (key == GuideInfo.SEND_FLOWER.getKey()) {
                contentWidth = Utils.dp2px(context, 35);
                contentHeight = Utils.dp2px(context, 35);
                // Target's left edge is 30dp from the screen's right edge.
                pos[0] = metrics.widthPixels - Utils.dp2px(context, 30);
            }

            // The ratios locate the target centre on screen, vertically ignoring the status bar,
            // and pick the quadrant and so which way the bubble points. Example: 1080x1920 screen,
            // status 50, target at (100,300) sized 80x80 gives ratioX = 140/1080 ≈ 0.13 and ratioY
            // = 290/1870 ≈ 0.16, the upper-left case.
            ratioX = (float) (pos[0] + contentWidth / 2) / metrics.widthPixels;
            ratioY = (float) (pos[1] - status + contentHeight / 2) / (metrics.heightPixels - status);

            int x = 0, y = 0;
            // In upper quadrants the bubble goes below the target and overlaps it by a sixth of
            // its height; in lower ones it goes above. The target centre lands 1/6 of the bubble
            // width from its left edge, or 5/6 for right-hand bubbles. Continuing the example with
            // a 394x170px bubble: x = 140 - 65 = 75, y = 380 - 28 = 352.
            if (ratioX <= 0.5f && ratioY <= 0.5f) {
                x = pos[0] + contentWidth / 2 - width / 6;
                y = pos[1] + contentHeight - height / 6;
                mTvGuide.setBackgroundResource(R.drawable.guide_left_up);
                // Left-hand bubbles pad 30dp left and 53dp right; right-hand bubbles mirror this.
                mTvGuide.setPadding(Utils.dp2px(context, 30), mTvGuide.getPaddingTop(), Utils.dp2px(context, 53), mTvGuide.getPaddingBottom());
            } else if (ratioX > 0.5f && ratioY <= 0.5f) {
                x = pos[0] + contentWidth / 2 - width * 5 / 6;
                y = pos[1] + contentHeight - height / 6;
                mTvGuide.setBackgroundResource(R.drawable.guide_right_up);
                mTvGuide.setPadding(Utils.dp2px(context, 53), mTvGuide.getPaddingTop(), Utils.dp2px(context, 30), mTvGuide.getPaddingBottom());
            } else if (ratioX >= 0.5f && ratioY > 0.5f) {
                x = pos[0] + contentWidth / 2 - width * 5 / 6;
                y = pos[1] - height + height / 6;
                mTvGuide.setBackgroundResource(R.drawable.guide_right_down);
                mTvGuide.setPadding(Utils.dp2px(context, 53), mTvGuide.getPaddingTop(), Utils.dp2px(context, 30), mTvGuide.getPaddingBottom());
            } else if (ratioX < 0.5f && ratioY > 0.5f) {
                x = pos[0] + contentWidth / 2 - width / 6;
                y = pos[1] - height + height / 6;
                mTvGuide.setBackgroundResource(R.drawable.guide_left_down);
                mTvGuide.setPadding(Utils.dp2px(context, 30), mTvGuide.getPaddingTop(), Utils.dp2px(context, 53), mTvGuide.getPaddingBottom());
            }

            // Clamps keep the whole bubble on screen, pinning it to an edge when the computed spot
            // would overflow.
            x = x < 0 ? 0 : x > (metrics.widthPixels - width) ? (metrics.widthPixels - width) : x;
            y = y < 0 ? 0 : y > (metrics.heightPixels - height) ? (metrics.heightPixels - height) : y;

            mTvGuide.setText(info);
            // Content is hidden before showAtLocation so no frame is drawn at full scale;
            // startAnim shrinks it to 0.2 before making it visible.
            mPopupWindow.getContentView().setVisibility(View.INVISIBLE);
            // x and y are absolute screen pixels from the top-left; root only supplies the window
            // to attach to.
            mPopupWindow.showAtLocation(root, Gravity.TOP | Gravity.LEFT, x, y);
            startAnim();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works with nothing shown; disposing the timer also stops the chain, since the next guide is
     * only requested from the timer callbacks.
     */
    public static void hideGuide() {
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * False before any popup has been built.
     */
    public static boolean isShowing() {
        if (mPopupWindow != null) {
            return mPopupWindow.isShowing();
        }
        return false;
    }

    /**
     * Both axes start at 0.2 and spring to full size; a damping ratio of 0.5 is below 1, so the
     * scale overshoots 1 before settling.
     */
    private static void startAnim() {
        mPopupWindow.getContentView().setScaleX(0.2f);
        mPopupWindow.getContentView().setScaleY(0.2f);
        mPopupWindow.getContentView().setVisibility(View.VISIBLE);
        SpringAnimation animX = new SpringAnimation(mPopupWindow.getContentView(), SpringAnimation.SCALE_X, 1f);
        animX.getSpring().setStiffness(1500f);
        animX.getSpring().setDampingRatio(0.5f);
        animX.start();
        SpringAnimation animY = new SpringAnimation(mPopupWindow.getContentView(), SpringAnimation.SCALE_Y, 1f);
        animY.getSpring().setStiffness(1500f);
        animY.getSpring().setDampingRatio(0.5f);
        animY.start();
    }

}
