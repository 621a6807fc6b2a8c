// Stand-in for android-gif-drawable (pl.droidsonroids.gif.GifImageView): an ImageView whose
// android:src, when it is a GIF, is shown as a playing GifDrawable (the Java-decoding stand-in);
// any other src, and everything set in code, behaves as in a plain ImageView.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyGifSource(attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyGifSource(attrs);
    }

    private void applyGifSource(AttributeSet attrs) {
        if (attrs == null || isInEditMode()) {
            return;
        }
        int id = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (id == 0) {
            return;
        }
        String type = getResources().getResourceTypeName(id);
        if (!"drawable".equals(type) && !"raw".equals(type)) {
            return;
        }
        GifDrawable gif;
        try {
            gif = new GifDrawable(getResources(), id);
        } catch (IOException e) {
            // Not a GIF: the ImageView keeps showing the src as a normal drawable.
            gif = null;
        }
        if (gif != null) {
            setImageDrawable(gif);
            gif.start();
        }
    }
}
