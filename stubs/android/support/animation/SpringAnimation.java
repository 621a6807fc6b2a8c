// Stand-in for support dynamic-animation 28 (android.support.animation.SpringAnimation), which the
// registry does not serve: drives a property with a SpringForce, frame by frame on a
// ValueAnimator, until the spring has settled at its final position (value and speed below what
// shows on screen); the property is then set to the final position and the end listeners run.
package android.support.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

public final class SpringAnimation extends DynamicAnimation<SpringAnimation> {

    /** Longest run, for a spring without damping that would never settle. */
    private static final long MAX_DURATION_MS = 60_000;

    private final SpringForce spring;
    private ValueAnimator animator;
    private float lastValue;
    private float lastVelocity;

    public <K> SpringAnimation(K object, FloatPropertyCompat<K> property, float finalPosition) {
        super(object, property);
        spring = new SpringForce(finalPosition);
    }

    public SpringForce getSpring() {
        return spring;
    }

    @Override
    void startAnimation(final float startValue) {
        final float end = spring.getFinalPosition();
        final float valueThreshold = getMinimumVisibleChange() * 0.75f;
        // A settled speed: less than one threshold per 16 ms frame.
        final float velocityThreshold = valueThreshold * 62.5f;
        lastValue = startValue;
        lastVelocity = 0f;
        final ValueAnimator run = ValueAnimator.ofFloat(0f, 1f);
        // The library has no time limit and runs until the spring settles. This stub stops after
        // MAX_DURATION_MS and then jumps to the final position.
        run.setDuration(MAX_DURATION_MS);
        run.setInterpolator(new LinearInterpolator());
        run.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                if (animator != run) {
                    return;
                }
                // The start velocity is always zero here. The library starts with any velocity
                // given through setStartVelocity, which this stub lacks.
                double[] motion = spring.motionAt(startValue - end, 0, a.getCurrentPlayTime() / 1000.0);
                lastValue = (float) (end + motion[0]);
                lastVelocity = (float) motion[1];
                if (Math.abs(motion[0]) < valueThreshold && Math.abs(motion[1]) < velocityThreshold) {
                    finish(end);
                } else {
                    setPropertyValue(lastValue);
                }
            }
        });
        run.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Reached only when MAX_DURATION_MS ran out before the spring settled.
                if (animator == run) {
                    finish(end);
                }
            }
        });
        animator = run;
        run.start();
    }

    private void finish(float end) {
        ValueAnimator run = animator;
        animator = null;
        if (run != null) {
            run.cancel();
        }
        setPropertyValue(end);
        endAnimation(false, end, 0f);
    }

    @Override
    void cancelAnimation() {
        ValueAnimator run = animator;
        animator = null;
        if (run != null) {
            run.cancel();
        }
        endAnimation(true, lastValue, lastVelocity);
    }
}
