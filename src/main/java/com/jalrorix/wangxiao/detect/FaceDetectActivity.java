/*
 * Runs a timed face-alignment guide and reports whether the user's face fit the on-screen frame.
 * onCreate schedules an intro animation, asks for the camera permission and starts a countdown
 * that closes the screen. startCamera wires the face SDK's callbacks, which judge each detected
 * face rectangle against size and centre limits. The first accepted face records the guide count
 * for classId, sets RESULT_OK and closes the screen after three seconds; faces reported before the
 * 8-second gate are ignored. Every exit goes through finish, which plays the scale-out transition.
 */
package com.jalrorix.wangxiao.detect;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.constraint.Group;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.tools.FaceppUtil;
import com.jalrorix.tools.MobUtil;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.util.CameraUtil;
import com.jalrorix.wangxiao.util.RxTimerUtil;

public class FaceDetectActivity extends AbsFunctionActivity {

    private ImageView mIvFish;
    private TextView mTvTips;
    private FaceppUtil mFaceppUtil;
    private AspectRatioFrameLayout mAspectRatioFrameLayout;
    /**
     * Last orientation applied by updatePreview; -1 lets the first call go ahead unless the
     * requested orientation is also -1.
     */
    private int orientation = -1;
    /**
     * Set once a face passes the checks; after that, callback results are ignored.
     */
    private boolean mIsDetectSuccess;
    private RxTimerUtil mRxTimerUtil;
    /**
     * Width limit for the face rectangle, as a share of the preview width; it is computed in
     * onResume.
     */
    private float mWidthPercent;
    private String classId;
    private View mIvFishSide;
    private View mTvTipsSide;
    private Group mGroup1;
    private View mFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detect);
        MobUtil.sendMobClick(this, "guide_preparation_recognition");
        mIvFish = findViewById(R.id.iv_fish);
        mTvTips = findViewById(R.id.tv_tips);
        mIvFishSide = findViewById(R.id.iv_fish_side);
        mTvTipsSide = findViewById(R.id.tv_tips_side);
        mGroup1 = findViewById(R.id.group_1);
        mFrame = findViewById(R.id.frame);
        // Fades the frame and the side fish and tips from transparent to opaque over 1.5 seconds.
        ValueAnimator valueAnim = ObjectAnimator.ofFloat(0, 1);
        valueAnim.setDuration(1500);
        valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFrame.setAlpha((Float) animation.getAnimatedValue());
                mIvFishSide.setAlpha((Float) animation.getAnimatedValue());
                mTvTipsSide.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        valueAnim.start();
        // At 3.5 seconds the side fish and tips slide onto the main fish's position. The
        // isFinishing checks stop these delayed steps from touching a closing screen.
        mTvTips.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                int [] f = new int[2];
                int [] s = new int [2];
                mIvFish.getLocationInWindow(f);
                mIvFishSide.getLocationInWindow(s);
                // Both side views move by the same offset: the window distance from the side fish
                // to the main fish.
                float h = f[1] - s[1];
                float w = f[0] - s[0];

                ObjectAnimator anim = ObjectAnimator.ofFloat(mTvTipsSide, "translationX", w);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(mIvFishSide, "translationX", w);
                ObjectAnimator anim3 = ObjectAnimator.ofFloat(mTvTipsSide, "translationY", h);
                ObjectAnimator anim4 = ObjectAnimator.ofFloat(mIvFishSide, "translationY", h);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(anim, anim2, anim3, anim4);
                animatorSet.setDuration(1000);
                animatorSet.start();
                // One second later, when the slide has ended, the main group replaces the side
                // views and the camera permission is requested; refusal closes the screen.
                mTvTipsSide.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        mGroup1.setVisibility(View.VISIBLE);
                        mTvTips.setText("请调整设备位置，正确坐姿，将面部对准方框");
                        mIvFishSide.setVisibility(View.GONE);
                        mTvTipsSide.setVisibility(View.GONE);
                        PermissionUtil.requestPermission(FaceDetectActivity.this, new PermissionUtil.GrantedCallback() {
                            @Override
                            public void action() {
                                startCamera();
                            }
                        }, new PermissionUtil.UngrantedCallback() {
                            @Override
                            public void action() {
                                finish();
                            }
                        }, Manifest.permission.CAMERA);
                    }
                }, 1000);
            }
        }, 3500);
        // Face results are ignored until this flag turns on at 8 seconds.
        mIvFish.postDelayed(new Runnable() {
            @Override
            public void run() {
                mStartEnabled = true;
            }
        }, 8000);
        mAspectRatioFrameLayout = findViewById(R.id.camera_frame);
        mFaceppUtil = new FaceppUtil();
        // Overall time limit in seconds, 20 when the intent has none. When it runs out the screen
        // closes, whatever the detection state.
        int sec = getIntent().getIntExtra("sec", 20);
        classId = getIntent().getStringExtra("classId");
        mRxTimerUtil = new RxTimerUtil();
        mRxTimerUtil.timer(sec * 1000, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(Long aLong) {

            }

            @Override
            public void onFinish() {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Index 1 of the screen size times 0.69, divided by index 0: for [1920, 1080] this is
        // about 0.388.
        mWidthPercent = Utils.getScreenWidth(this)[1] * 0.69f / Utils.getScreenWidth(this)[0];
    }

    private boolean mStartEnabled;
    private void startCamera() {
        mFaceppUtil.checkCamera();
        if (mFaceppUtil.init(this)) {
            // The first call builds the 640x480 preview and registers the callbacks; a later call
            // only reattaches the camera and reapplies the orientation.
            if (!mFaceppUtil.hasCameraPreview()) {
                mFaceppUtil.newCameraPreview(this);
                mFaceppUtil.setDefaultWidthAndHeight(640, 480);
                mFaceppUtil.setZOrderMediaOverlay(true);
                mFaceppUtil.addCameraPreview(mAspectRatioFrameLayout);
                mFaceppUtil.setErrCallback(new FaceppUtil.ErrCallback() {
                    @Override
                    public void onSizeChange(int height, int width, int afterrotate) {
                        // At 90 or 270 degrees the frame sides swap, so the ratio is width over
                        // height instead of height over width.
                        if (afterrotate == 90 || afterrotate == 270) {
                            mAspectRatioFrameLayout.setAspectRatio(width * 1.0f / height);
                        } else {
                            mAspectRatioFrameLayout.setAspectRatio(height * 1.0f / width);
                        }
                    }

                    @Override
                    public void onStarCameraError() {

                    }
                });
                mFaceppUtil.setFaceInfoCallBack(new FaceppUtil.FaceInfoCallBack() {
                    @Override
                    public void faceInfo(int screenWidth, int screenHeight, Rect rect, byte[] res) {
                        if (mIsDetectSuccess || !mStartEnabled) {
                            return;
                        }
                        // A face passes when its height is at most 69% of the preview height, its
                        // width is at most mWidthPercent of the preview width, and its centre lies
                        // within 10% of each dimension from the preview centre. Example: a 480x640
                        // preview with rect 150..330 by 180..460 gives 0.44 height, 0.375 width
                        // (below 0.388) and zero centre offset, so it passes.
                        if (rect != null && (rect.bottom - rect.top) * 1.0f / screenHeight <= 0.69 && (rect.right - rect.left) * 1.0f / screenWidth <= mWidthPercent
                                && Math.abs((rect.left + rect.right) / 2 - screenWidth / 2) < screenWidth * 0.1
                                && Math.abs((rect.top + rect.bottom) / 2 - screenHeight / 2) < screenHeight * 0.1) {
                            // UI changes run on the view's thread through post.
                            mIvFish.post(new Runnable() {
                                @Override
                                public void run() {
                                    mIsDetectSuccess = true;
                                    mIvFish.setImageResource(R.drawable.wx_fish_ok);
                                    mTvTips.setText("识别成功，真棒！");
                                    // Stores 5 guide times for this class id before returning
                                    // RESULT_OK.
                                    PreferenceUtil.setWxFaceGuideTimes(FaceDetectActivity.this, classId, 5);
                                    setResult(RESULT_OK);
                                    mTvTips.setBackgroundResource(R.drawable.wx_tips_blue_bg);
                                    mTvTips.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) {
                                                finish();
                                            }
                                        }
                                    }, 3000);
                                }
                            });
                        } else {
                            // Any other result, including a null rect, shows the failure fish and
                            // the red tip.
                            mIvFish.post(new Runnable() {
                                @Override
                                public void run() {
                                    mIvFish.setImageResource(R.drawable.wx_fish_fail);
                                    mTvTips.setText("调整设备摆放和你的坐姿，将面部对准方框才行哦！");
                                    mTvTips.setBackgroundResource(R.drawable.wx_tips_red_bg);
                                }
                            });
                        }

                    }
                });
            } else {
                mFaceppUtil.setCamera();
                updatePreview(getRequestedOrientation());
            }
        }

    }

    private void updatePreview(final int orientation) {
        // Skips repeat calls with an unchanged orientation, and returns early when checkNull
        // reports false.
        if (this.orientation == orientation) {
            return;
        }
        if (!mFaceppUtil.checkNull()) {
            return;
        }
        mFaceppUtil.setOrientation(orientation);
        this.orientation = orientation;
        // The camera angle is set in a posted task, after the frame's pending layout work.
        mAspectRatioFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                mFaceppUtil.setCameraAngle(CameraUtil.getCameraAngle(orientation, mFaceppUtil.getCameraId()));
            }
        });
    }

    public void onJump(View view) {
        MobUtil.sendMobClick(this, "guide_preparation_recognition_jump");
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and the camera before the base teardown.
        mRxTimerUtil.cancel();
        mFaceppUtil.stopCamera();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every close path (timeout, skip, refusal, success) passes here and gets the scale-out
        // exit animation.
        super.finish();
        overridePendingTransition(R.anim.activity_stay,R.anim.wx_scale_out);
    }
}
