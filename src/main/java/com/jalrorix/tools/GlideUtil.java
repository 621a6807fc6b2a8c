/*
 * Wraps Glide so callers can load an image from a URL, resource id or file either into an
 * ImageView or into a drawable callback, without checking lifecycle themselves. Every load first
 * goes through with(), which returns null for a missing context or a finishing or destroyed
 * activity; the request is then silently dropped. options() turns skipCache and scaleMode into
 * RequestOptions, and the placeholder and error images are layered on top before the request is
 * sent. Drawable loads end in a SimpleTarget: either the caller's WeakTarget or an adapter that
 * toTarget builds around a Callback.
 */
package com.jalrorix.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrorix.util.Logger;

import java.io.File;

/**
 * Image loading through Glide.
 * <p>
 * The (boolean skipCache, int scaleMode) pair of the longer overloads: skipCache bypasses the
 * memory and disk caches (for images that change under the same URL, such as a captcha);
 * scaleMode is {@link #MODE_CENTER_CROP}, {@link #MODE_FIT_CENTER} or {@link #MODE_CIRCLE_CROP},
 * any other value loads the image untransformed.
 */
public class GlideUtil {

    /**
     * The scale modes are plain constants picked by a switch, not bit flags; a combined value such
     * as 5 matches no case and loads untransformed.
     */
    public static final int MODE_CENTER_CROP = 1;
    public static final int MODE_FIT_CENTER = 2;
    public static final int MODE_CIRCLE_CROP = 4;

    private static final String TAG = "GlideUtil";

    /** Receives the loaded drawable of {@code loadDrawable(..., Callback)}. */
    public abstract static class Callback {
        public abstract void onResourceReady(Drawable resource);

        /**
         * By default a failure is only logged; subclasses override this to show something to the
         * user.
         */
        public void onLoadFailed(Drawable errorDrawable) {
            Logger.w(TAG, "image load failed");
        }
    }

    /**
     * A Glide target that hands over the finished resource alone. Reusing one instance for a new
     * load cancels its earlier load. Override onLoadStarted/onLoadFailed for the placeholder and
     * error drawables.
     */
    public abstract static class WeakTarget<T> extends SimpleTarget<T> {
        public abstract void onResourceReady(T resource);

        /**
         * Final, so subclasses never see the transition: Glide's two-argument callback is always
         * routed to the one-argument abstract method.
         */
        @Override
        public final void onResourceReady(T resource, Transition<? super T> transition) {
            onResourceReady(resource);
        }
    }

    /** Glide for context, or null when context is null or a finishing/destroyed activity. */
    private static RequestManager with(Context context) {
        if (context == null) {
            return null;
        }
        // Returning null here lets callers drop the request instead of handing Glide an activity
        // that is going away.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return null;
            }
        }
        return Glide.with(context);
    }

    /**
     * Falls back to the view's own context when none is given; in that case view must not be null,
     * or getContext throws a NullPointerException.
     */
    private static RequestManager with(Context context, ImageView view) {
        return with(context != null ? context : view.getContext());
    }

    /**
     * Each call's result is reassigned so the chained options are kept. Skipping the cache turns
     * off both the memory and the disk cache; otherwise Glide's default caching applies.
     */
    private static RequestOptions options(boolean skipCache, int scaleMode) {
        RequestOptions options = new RequestOptions();
        if (skipCache) {
            options = options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        // For example, scaleMode 4 gives circleCrop, while 0 or 3 fall to default and return the
        // options without a transformation.
        switch (scaleMode) {
            case MODE_CENTER_CROP:
                return options.centerCrop();
            case MODE_FIT_CENTER:
                return options.fitCenter();
            case MODE_CIRCLE_CROP:
                return options.circleCrop();
            default:
                return options;
        }
    }

    /**
     * A null manager means the context is gone; nothing is loaded and the view keeps whatever
     * image it had.
     */
    private static void load(Context context, Object model, RequestOptions options, ImageView view) {
        RequestManager manager = with(context, view);
        if (manager != null) {
            manager.load(model).apply(options).into(view);
        }
    }

    // ---- into an ImageView ----

    public static void loadImage(Context context, String url, ImageView view) {
        // Default options: cached, no transformation, and no placeholder or error image.
        load(context, url, new RequestOptions(), view);
    }

    public static void loadImage(Context context, int resId, ImageView view) {
        load(context, resId, new RequestOptions(), view);
    }

    public static void loadImage(Context context, String url, Drawable placeholder, Drawable error,
                                 boolean skipCache, int scaleMode, ImageView view) {
        load(context, url, options(skipCache, scaleMode).placeholder(placeholder).error(error), view);
    }

    public static void loadImage(Context context, String url, int placeholderRes, int errorRes,
                                 boolean skipCache, int scaleMode, ImageView view) {
        load(context, url, options(skipCache, scaleMode).placeholder(placeholderRes).error(errorRes), view);
    }

    public static void loadImage(Context context, File file, int placeholderRes, int errorRes,
                                 boolean skipCache, int scaleMode, ImageView view) {
        load(context, file, options(skipCache, scaleMode).placeholder(placeholderRes).error(errorRes), view);
    }

    /** Loads url cropped to a circle; a resource id of 0 means no placeholder / error image. */
    public static void loadCircleImage(Context context, ImageView view, String url, int placeholderRes, int errorRes) {
        // Circle crop with caching left on; unlike the scaleMode overloads, there is no skipCache
        // choice here.
        load(context, url, new RequestOptions().circleCrop().placeholder(placeholderRes).error(errorRes), view);
    }

    // ---- as a Drawable ----

    private static void loadDrawable(Context context, String url, RequestOptions options, SimpleTarget<Drawable> target) {
        // Only the given context is used, because there is no view to fall back on; a null context
        // drops the load, and the target or callback is never called.
        RequestManager manager = with(context);
        if (manager != null) {
            manager.load(url).apply(options).into(target);
        }
    }

    /**
     * callback must not be null, since both methods call it without a check. A fresh target is
     * made for each load, so separate callback loads do not replace one another the way a reused
     * WeakTarget does.
     */
    private static SimpleTarget<Drawable> toTarget(final Callback callback) {
        return new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                callback.onResourceReady(resource);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                callback.onLoadFailed(errorDrawable);
            }
        };
    }

    public static void loadDrawable(Context context, String url, Drawable placeholder, Drawable error,
                                    boolean skipCache, int scaleMode, WeakTarget<Drawable> target) {
        loadDrawable(context, url, options(skipCache, scaleMode).placeholder(placeholder).error(error), target);
    }

    public static void loadDrawable(Context context, String url, int placeholderRes, int errorRes,
                                    boolean skipCache, int scaleMode, WeakTarget<Drawable> target) {
        loadDrawable(context, url, options(skipCache, scaleMode).placeholder(placeholderRes).error(errorRes), target);
    }

    public static void loadDrawable(Context context, String url, Drawable placeholder, Drawable error,
                                    boolean skipCache, int scaleMode, Callback callback) {
        loadDrawable(context, url, options(skipCache, scaleMode).placeholder(placeholder).error(error), toTarget(callback));
    }

    public static void loadDrawable(Context context, String url, int placeholderRes, int errorRes,
                                    boolean skipCache, int scaleMode, Callback callback) {
        loadDrawable(context, url, options(skipCache, scaleMode).placeholder(placeholderRes).error(errorRes), toTarget(callback));
    }

    /** Fetches url into Glide's caches without showing it. */
    public static void preload(Context context, String url) {
        // Preloads with default options only, with no skipCache or scale mode; a null context or
        // dying activity skips it.
        RequestManager manager = with(context);
        if (manager != null) {
            manager.load(url).preload();
        }
    }
}
