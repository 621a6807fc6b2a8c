// Stand-in for support dynamic-animation 28 (android.support.animation.FloatPropertyCompat), which
// the registry does not serve: a named float property of an object that an animation drives.
package android.support.animation;

public abstract class FloatPropertyCompat<T> {

    /**
     * This stub drops the name, which the library keeps as the property's name.
     */
    public FloatPropertyCompat(String name) {
    }

    public abstract float getValue(T object);

    public abstract void setValue(T object, float value);
}
