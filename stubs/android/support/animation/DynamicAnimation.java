// Stand-in for support dynamic-animation 28 (android.support.animation.DynamicAnimation), which
// the registry does not serve: an animation that moves one float property of an object until its
// physics settle, then tells its end listeners.
package android.support.animation;

import android.os.Handler;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.view.View;

import java.util.ArrayList;

public abstract class DynamicAnimation<T extends DynamicAnimation<T>> {

    /** A property of a View. */
    public abstract static class ViewProperty extends FloatPropertyCompat<View> {
        private ViewProperty(String name) {
            super(name);
        }
    }

    /**
     * This stub defines only SCALE_X and SCALE_Y. The library also offers properties such as
     * TRANSLATION_X, ALPHA and ROTATION.
     */
    public static final ViewProperty SCALE_X = new ViewProperty("scaleX") {
        @Override
        public void setValue(View view, float value) {
            view.setScaleX(value);
        }

        @Override
        public float getValue(View view) {
            return view.getScaleX();
        }
    };

    public static final ViewProperty SCALE_Y = new ViewProperty("scaleY") {
        @Override
        public void setValue(View view, float value) {
            view.setScaleY(value);
        }

        @Override
        public float getValue(View view) {
            return view.getScaleY();
        }
    };

    public interface OnAnimationEndListener {
        /** canceled is true when cancel() stopped it; value/velocity are where it stopped. */
        void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity);
    }

    /** Smallest change of a scale that shows on screen (1/500); other properties: one pixel. */
    private static final float MIN_VISIBLE_CHANGE_SCALE = 1f / 500f;
    private static final float MIN_VISIBLE_CHANGE_PIXELS = 1f;

    private final Object target;
    private final FloatPropertyCompat<Object> property;
    private final ArrayList<OnAnimationEndListener> endListeners = new ArrayList<>();
    private boolean running;

    @SuppressWarnings("unchecked")
    <K> DynamicAnimation(K object, FloatPropertyCompat<K> property) {
        this.target = object;
        this.property = (FloatPropertyCompat<Object>) property;
    }

    @SuppressWarnings("unchecked")
    public T addEndListener(OnAnimationEndListener listener) {
        if (listener != null && !endListeners.contains(listener)) {
            endListeners.add(listener);
        }
        return (T) this;
    }

    /** Starts from the property's current value; ignored while running. Main thread only. */
    public void start() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AndroidRuntimeException("Animations may only be started on the main thread");
        }
        if (running) {
            return;
        }
        running = true;
        startAnimation(getPropertyValue());
    }

    /** Stops where it is and tells the end listeners with canceled = true. */
    public void cancel() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread this stub posts the cancel to the main looper. The library's
            // cancel throws AndroidRuntimeException there instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cancel();
                }
            });
            return;
        }
        if (running) {
            cancelAnimation();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs the physics from startValue; calls endAnimation when it settles. */
    abstract void startAnimation(float startValue);

    /** Stops the physics and calls endAnimation(true, ...). */
    abstract void cancelAnimation();

    float getMinimumVisibleChange() {
        return property == (Object) SCALE_X || property == (Object) SCALE_Y
                ? MIN_VISIBLE_CHANGE_SCALE : MIN_VISIBLE_CHANGE_PIXELS;
    }

    float getPropertyValue() {
        return property.getValue(target);
    }

    void setPropertyValue(float value) {
        property.setValue(target, value);
    }

    void endAnimation(boolean canceled, float value, float velocity) {
        running = false;
        for (OnAnimationEndListener listener : new ArrayList<>(endListeners)) {
            listener.onAnimationEnd(this, canceled, value, velocity);
        }
    }
}
