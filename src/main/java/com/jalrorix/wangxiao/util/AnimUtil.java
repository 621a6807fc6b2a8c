/*
 * Runs view animations: a two-half Y-axis flip between two views, a scale-in from zero, a
 * back-and-forth slide of two views, and a spring exposed as an RxJava Observable. Each flip first
 * turns the old view edge-on. Its end listener then swaps visibility and turns the new view in, so
 * the caller's listener fires only after the second half ends. SpringBuilder gathers spring
 * settings and end listeners, and springAnim builds and starts the spring only once it is
 * subscribed.
 */
package com.jalrorix.wangxiao.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.support.animation.DynamicAnimation;
import android.support.animation.FloatPropertyCompat;
import android.support.animation.SpringAnimation;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Cancellable;

import java.util.ArrayList;
import java.util.List;

public class AnimUtil {
    /**
     * Each half lasts duration, and startDelay delays only the first half. When flipBack is true,
     * the end of the second half starts a reverse flip from newView back to oldView after a fixed
     * 1000 ms delay, with flipBack false so it happens once. In that case listener goes to the
     * reverse flip and fires only when the first view is back.
     */
    public static void flip(final View oldView, final View newView, final long duration, final long startDelay, final boolean flipBack, final Animator.AnimatorListener listener) {
        oldView.setVisibility(View.VISIBLE);
        newView.setVisibility(View.INVISIBLE);
        // 8000 * 2.0f gives a camera distance of 16000 on both views, which keeps the 3D rotation
        // from looking strongly stretched near 90 degrees.
        float cameraDistance = 8000 * 2.0f;
        oldView.setCameraDistance(cameraDistance);
        newView.setCameraDistance(cameraDistance);

        // The old view ends edge-on at 90 and the new one starts edge-on at -90, so the visibility
        // swap between the halves is not seen.
        ObjectAnimator oldVisToInvis = ObjectAnimator.ofFloat(oldView, "rotationY", 0.0f, 90.0f);
        final ObjectAnimator newInvisToVis = ObjectAnimator.ofFloat(newView, "rotationY", -90.0f, 0.0f);

        oldVisToInvis.setInterpolator(new AccelerateInterpolator());
        // Overshoot with tension 1.5 lets the new view turn a little past 0 before it settles,
        // while the first half speeds up on the way out.
        newInvisToVis.setInterpolator(new OvershootInterpolator(1.5f));

        oldVisToInvis.setStartDelay(startDelay);
        oldVisToInvis.setDuration(duration);
        newInvisToVis.setDuration(duration);
        newInvisToVis.removeAllListeners();
        if (flipBack) {
            newInvisToVis.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    AnimUtil.flip(newView, oldView, duration, 1000, false, listener);
                }
            });
        } else {
            newInvisToVis.addListener(listener);
        }
        oldVisToInvis.removeAllListeners();
        oldVisToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                // The swap happens while both views are edge-on, which hides the change. Without
                // it, newView would stay invisible during its own rotation.
                oldView.setVisibility(View.INVISIBLE);
                newView.setVisibility(View.VISIBLE);

                newInvisToVis.start();
            }
        });
        oldVisToInvis.start();
    }

    /**
     * Works like flip, but both halves run at linear speed, the camera distance is left unchanged
     * and there is no flip back. listener is attached to the second half.
     */
    public static void flipHongBao(final View oldView, final View newView, final long duration, final long startDelay, final Animator.AnimatorListener listener) {
        oldView.setVisibility(View.VISIBLE);
        newView.setVisibility(View.INVISIBLE);

        ObjectAnimator oldVisToInvis = ObjectAnimator.ofFloat(oldView, "rotationY", 0.0f, 90.0f);
        final ObjectAnimator newInvisToVis = ObjectAnimator.ofFloat(newView, "rotationY", -90.0f, 0.0f);

        oldVisToInvis.setInterpolator(new LinearInterpolator());
        newInvisToVis.setInterpolator(new LinearInterpolator());

        oldVisToInvis.setStartDelay(startDelay);
        oldVisToInvis.setDuration(duration);
        newInvisToVis.setDuration(duration);
        newInvisToVis.removeAllListeners();
        newInvisToVis.addListener(listener);
        oldVisToInvis.removeAllListeners();
        oldVisToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                oldView.setVisibility(View.INVISIBLE);
                newView.setVisibility(View.VISIBLE);

                newInvisToVis.start();
            }
        });
        oldVisToInvis.start();
    }

    /**
     * Only the end value 1 is given, so the animator starts from the current scale. Setting both
     * scales to 0 first makes the view grow from nothing.
     */
    public static void animScale(View view, long duration, Animator.AnimatorListener listener) {
        view.setScaleX(0);
        view.setScaleY(0);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1)
        );
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(duration);
        anim.addListener(listener);
        anim.start();
    }

    /**
     * item1 slides to item2's left edge and back while item2 mirrors it. With lefts 100 and 300,
     * item1 goes 0, 200, 0 and item2 goes 0, -200, 0. The set applies its 300 ms to each child,
     * and a repeat count of 5 gives six passes, about 1800 ms before listener sees the end.
     */
    public static void reorder(View item1, View item2, Animator.AnimatorListener listener) {
        int pos1 = item1.getLeft();
        int pos2 = item2.getLeft();

        ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(item1,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, pos2 - pos1, 0)
        );
        ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(item2,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, pos1 - pos2, 0)
        );
        anim1.setRepeatCount(5);
        anim2.setRepeatCount(5);
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(300);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.playTogether(anim1, anim2);
        animSet.removeAllListeners();
        animSet.addListener(listener);
        animSet.start();
    }

    /**
     * Nothing runs until subscription, and subscribeOn makes the build and start happen on the
     * main thread. The end listener emits the canceled flag and then completes. It is appended to
     * springBuilder itself, so it stays attached in any later build from that builder.
     */
    public static Observable<Boolean> springAnim(final SpringBuilder springBuilder){
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                final SpringAnimation spring =
                        springBuilder.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                                emitter.onNext(canceled);
                                emitter.onComplete();
                            }
                        }).build();
                spring.start();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        spring.cancel();
                    }
                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Stiffness and damping that are not set keep the spring force's defaults (1500f and 0.5f); an
     * unset final position is 0f. Every added end listener is attached each time build runs.
     */
    public static class SpringBuilder{
        private View object;
        private FloatPropertyCompat<View> property;
        private float finalPosition;
        private float stiffness = 1500f;
        private float dampingRatio = 0.5f;
        /**
         * Kept in insertion order and never cleared, so each addEndListener call adds to every
         * later build.
         */
        private List<DynamicAnimation.OnAnimationEndListener> endListener = new ArrayList<>();

        public SpringBuilder(View object, FloatPropertyCompat<View> property) {
            this.object = object;
            this.property = property;
        }

        public SpringBuilder setFinalPosition(float finalPosition) {
            this.finalPosition = finalPosition;
            return this;
        }

        /**
         * No check is made here. The spring force rejects a stiffness of zero or less with an
         * IllegalArgumentException when build runs.
         */
        public SpringBuilder setStiffness(float stiffness) {
            this.stiffness = stiffness;
            return this;
        }

        public SpringBuilder setDampingRatio(float dampingRatio) {
            this.dampingRatio = dampingRatio;
            return this;
        }

        public SpringBuilder addEndListener(DynamicAnimation.OnAnimationEndListener listener) {
            this.endListener.add(listener);
            return this;
        }

        /**
         * Makes a new SpringAnimation on every call and does not start it.
         */
        public SpringAnimation build() {
            // finalPosition is given to the constructor; stiffness and damping go to the force
            // returned by spring.getSpring().
            SpringAnimation spring = new SpringAnimation(object, property, finalPosition);
            spring.getSpring().setStiffness(stiffness);
            spring.getSpring().setDampingRatio(dampingRatio);
            for (DynamicAnimation.OnAnimationEndListener l : endListener) {
                spring.addEndListener(l);
            }

            return spring;
        }
    }
}
