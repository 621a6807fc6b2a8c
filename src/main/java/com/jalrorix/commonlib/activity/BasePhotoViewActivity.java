/*
 * Shows a list of pictures as a swipeable full-screen pager, with hooks for subclasses to add a
 * page label, tap handling, an original-size button, QR handling and saving. Callers start it
 * through open with three parallel URL arrays (thumbnail, large, original). onCreate turns them
 * into lists, preferring saved state after recreation. initPhotoPager then connects mViewPager to
 * a PhotoAdapter, whose PhotoViewHolder per page shows the cached original if it exists, else the
 * cached large picture, else downloads the large picture with Glide, copies it into the cache and
 * shows it. The three lists must stay index-aligned, so every removal, lookup and save uses one
 * position for all of them; page numbers and startPos count from 1, list and pager indexes from 0.
 */
package com.jalrorix.commonlib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bm.library.PhotoView;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.jalrorix.commonlib.R;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Subclasses must assign mViewPager, and implement setPageNumber and photoTap, before calling
 * initPhotoPager after onCreate has filled the lists.
 */
public abstract class BasePhotoViewActivity extends BaseActivity {
    /**
     * This class reads and writes only ARG_LARGE_PIC, ARG_START_POS, ARG_THUMBNAIL and
     * ARG_ORIGINAL_PIC; the three array keys double as keys in the saved-state bundle.
     */
    public static final String ARG_LARGE_PIC = "arg_large_pic";
    public static final String ARG_START_POS = "arg_start_pos";
    public static final String ARG_THUMBNAIL = "arg_thumbnail";
    public static final String ARG_ORIGINAL_PIC = "arg_original_pic";
    public static final String ARG_HEAD_IMG = "arg_head_img";
    public static final String ARG_POST_URL = "arg_post_url";
    public static final String ARG_POST_TITLE = "arg_post_title";
    public static final String ARG_POST_CONTENT = "arg_post_content";
    public static final String ARG_COMMENT_OBJ_TYPE = "arg_comment_obj_type";
    public static final String ARG_OBJECT_ID = "arg_object_id";
    public static final String ARG_USER_ID = "arg_user_id";
    public static final String ARG_SHARE_FRIEND = "arg_share_friend";
    public static final String ARG_SHARE_CONTENT = "arg_share_content";
    public static final String ARG_SHARE_OBJ_TYPE = "arg_share_obj_type";
    public static final String ARG_STATUS_BAR = "arg_status_bar";

    private static final String TAG = "BasePhotoViewActivity";
    protected ViewPager mViewPager;
    /**
     * The three lists are parallel: index i holds the large, original and thumbnail URL of page i,
     * and removeItem shrinks all of them together.
     */
    protected List<String> mLargePics;
    protected List<String> mOriginalPics;
    protected List<String> mThumbnails;
    protected PhotoAdapter photoAdapter;
    /**
     * One-based index of the page to open first, read from the intent and clamped to at least 1.
     */
    private int startPos;

    /**
     * Turns the pager's zero-based index into the one-based number that setPageNumber expects,
     * e.g. index 0 shows as page 1.
     */
    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            setPageNumber(i + 1);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Start position 1 selects the first and only picture.
     */
    public static void openOnePic(Context context, String thumbnail, String largePic, String originalPic) {
        open(context, new String[]{thumbnail}, new String[]{largePic}, new String[]{originalPic}, 1);
    }

    /**
     * startPos is one-based, so open(ctx, t, l, o, 3) shows the third picture at pager index 2.
     * Null or short thumbnail and original arrays are tolerated, because onCreate replaces them
     * with the large array.
     */
    public static void open(Context context, String[] thumbnails, String[] largePics, String[] originalPics, int startPos) {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        intent.putExtra(ARG_LARGE_PIC, largePics);
        intent.putExtra(ARG_START_POS, startPos);
        intent.putExtra(ARG_THUMBNAIL, thumbnails);
        intent.putExtra(ARG_ORIGINAL_PIC, originalPics);
        // From a context that is no activity (the application) the viewer needs a task of its own.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Closes with the photo_close_exit animation and no enter animation for the screen underneath.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.photo_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTintManagerStatus(false);
        Intent intent = getIntent();
        String[] thumbnails = null;
        String[] paths = null;
        String[] originals = null;
        // Saved state wins over the intent so that pictures dropped by removeItem stay dropped
        // after recreation; startPos, however, is always taken from the intent.
        if (savedInstanceState != null) {
            thumbnails = savedInstanceState.getStringArray(ARG_THUMBNAIL);
            paths = savedInstanceState.getStringArray(ARG_LARGE_PIC);
            originals = savedInstanceState.getStringArray(ARG_ORIGINAL_PIC);
        } else {
            thumbnails = intent.getStringArrayExtra(ARG_THUMBNAIL);
            paths = intent.getStringArrayExtra(ARG_LARGE_PIC);
            originals = intent.getStringArrayExtra(ARG_ORIGINAL_PIC);
        }
        // Without large pictures there is nothing to show: the empty check below closes the
        // screen. Missing or shorter thumbnail and original lists fall back to the large pictures,
        // so every page finds an entry in all three lists. The lists are copied into ArrayList so
        // removeItem can shrink them.
        if (paths == null) {
            paths = new String[0];
        }
        // Example: with three large pictures but only two originals, the originals array becomes
        // the large array, so loading an "original" fetches the large picture again.
        if (thumbnails == null || thumbnails.length < paths.length) {
            thumbnails = paths;
        }
        if (originals == null || originals.length < paths.length) {
            originals = paths;
        }
        mThumbnails = new ArrayList<>(Arrays.asList(thumbnails));
        mLargePics = new ArrayList<>(Arrays.asList(paths));
        mOriginalPics = new ArrayList<>(Arrays.asList(originals));
        // A missing extra defaults to 1 and zero or negative values become 1; no upper bound is
        // applied here.
        startPos = intent.getIntExtra(ARG_START_POS, 1);
        if (startPos < 1) {
            startPos = 1;
        }
        // An empty list closes the screen.
        if (mLargePics.size() == 0) {
            toast(getString(R.string.photo_view_fail));
            finish();
            return;
        }
    }

    /**
     * The adapter sizes its holder array from mLargePics at this moment. The listener is added
     * before setCurrentItem so that jumping to startPos updates the label set to 1 just before.
     */
    protected void initPhotoPager() {
        photoAdapter = new PhotoAdapter();
        setPageNumber(1);
        mViewPager.addOnPageChangeListener(pageChangeListener);
        mViewPager.setAdapter(photoAdapter);
        mViewPager.setCurrentItem(startPos - 1);
    }

    /**
     * Hook called by PhotoAdapter each time a different page becomes the primary one; does nothing
     * by default.
     */
    protected void updateOriginBtn(int position) {
    }

    /**
     * Hook called once the original picture of the current page has finished downloading.
     */
    protected void hideOrigin() {
    }

    /**
     * Downloads the current page's original through Glide without decoding it. The listener
     * returns false so the target still receives the file; the target copies it into the cache
     * under the original URL and reloads the page, whose loadImage now finds that cached original
     * first.
     */
    protected void loadOriginPhoto() {
        final String originalPic = mOriginalPics.get(mViewPager.getCurrentItem());
        showProgress("正在加载...");
        Glide.with(this)
                .downloadOnly()
                .load(Utils.encodeString(originalPic))
                .listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        hideProgress();
                        toast("加载原图失败");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        hideProgress();
                        hideOrigin();
                        return false;
                    }
                })
                .into(new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(File resource, Transition<? super File> transition) {
                        saveDrawable(resource, originalPic);
                        photoAdapter.loadImage(mViewPager.getCurrentItem());
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(ARG_THUMBNAIL, mThumbnails.toArray(new String[0]));
        outState.putStringArray(ARG_LARGE_PIC, mLargePics.toArray(new String[0]));
        outState.putStringArray(ARG_ORIGINAL_PIC, mOriginalPics.toArray(new String[0]));
    }

    /**
     * Receives a one-based page number.
     */
    protected abstract void setPageNumber(int pageNumber);

    /**
     * Called on a tap on any page's photo.
     */
    protected abstract void photoTap();

    /**
     * The result is returned from the photo's long-click listener, so returning true consumes the
     * long press.
     */
    protected boolean onLongClick() {
        return false;
    }

    /**
     * Uses the cached original when its URL is non-empty and the file exists, otherwise the large
     * picture's cache path, which is returned even if no file is there, so callers must check
     * exists.
     */
    protected File getImageFile(int pos) {
        String originPic = mOriginalPics.get(pos);
        File file = FileUtil.getCachedFile(this, originPic);
        if (TextUtils.isEmpty(originPic) || !file.exists()) {
            file = FileUtil.getCachedFile(this, mLargePics.get(pos));
        }
        return file;
    }

    /**
     * Copies a file downloaded by Glide to the cache path derived from resUrl, which
     * getCachedFile, getImageFile and the holders look up later. Copy failures are only printed,
     * so callers check whether the cache file exists afterwards.
     */
    protected void saveDrawable(File figureCacheFile, String resUrl) {
        Logger.d("saveFile: " + figureCacheFile);
        File newPath = FileUtil.getCachedFile(this, resUrl);
        try {
            FileUtil.copyFile(figureCacheFile, newPath.getParentFile(), newPath.getName(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the cached original when present, otherwise the cached large picture; if neither file
     * is cached nothing happens and no message is shown.
     */
    protected void downloadImage(int position) {
        String originPic = mOriginalPics.get(position);
        if (!TextUtils.isEmpty(originPic) && FileUtil.getCachedFile(this, originPic).exists()) {
            save(originPic);
        } else {
            String largePic = mLargePics.get(position);
            if (FileUtil.getCachedFile(this, largePic).exists()) {
                save(largePic);
            }
        }
    }

    /**
     * Removes one index from all three lists. Because getItemPosition returns POSITION_NONE,
     * notifyDataSetChanged rebuilds every page. Removing index 0 keeps index 0 and sets the label
     * explicitly, since the pager may stay at 0 and report no new page; removing index 2 of 4
     * moves back to index 1.
     */
    public void removeItem(int position) {
        mLargePics.remove(position);
        mOriginalPics.remove(position);
        mThumbnails.remove(position);
        if (mLargePics.size() == 0) {
            finish();
        } else if (position == 0) {
            photoAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(position);
            setPageNumber(1);
        } else {
            photoAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(position - 1);
        }
    }

    // Copies the cached image into the public Pictures directory and asks the media scanner to index it
    protected void save(final String picUrl) {
        // The copy runs on the io scheduler and the result is delivered on the main thread, where
        // toast is called.
        Flowable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                File cache = FileUtil.getCachedFile(getApplicationContext(), picUrl);
                // The saved name is the cache file's name plus ".jpg", e.g. cache file "abc"
                // becomes "abc.jpg" in Pictures.
                String fileName = cache.getName() + ".jpg";
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // A Pictures directory that cannot be created yields false and the failure toast;
                // exceptions from the copy reach onError and show the same toast.
                if (!picturesDir.exists() && !picturesDir.mkdirs()) {
                    return false;
                }
                FileUtil.copyFile(cache, picturesDir, fileName);
                // The scan broadcast makes the copied file visible to gallery apps.
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                        Uri.parse("file://" + picturesDir.getAbsolutePath() + File.separator + fileName)));
                return true;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                        toast(success
                                ? getString(R.string.download_success)
                                : getString(R.string.download_fail));
                    }

                    @Override
                    public void onError(Throwable e) {
                        toast(getString(R.string.download_fail));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Hook called by each page holder with the local file it is about to display and its page
     * index; does nothing by default.
     */
    protected void getQrCode(File cache, int position) {

    }

    /**
     * Keeps one PhotoViewHolder per page index in items, sized when the adapter is built. A holder
     * is created lazily in instantiateItem and cleared in destroyItem, so only pages the pager
     * currently holds have one.
     */
    protected class PhotoAdapter extends PagerAdapter {
        /**
         * Starts at -1 so the first setPrimaryItem call always reaches updateOriginBtn.
         */
        private int currentPosition = -1;
        private PhotoViewHolder[] items;

        PhotoAdapter() {
            items = new PhotoViewHolder[mLargePics.size()];
        }

        @Override
        public int getCount() {
            return mLargePics.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls setPrimaryItem repeatedly; this check reports each change of page
            // once.
            if (currentPosition != position) {
                currentPosition = position;
                updateOriginBtn(currentPosition);
            }
        }

        /**
         * Pages without a holder, i.e. not instantiated or already destroyed, are ignored.
         */
        void loadImage(int position) {
            if (items[position] != null) {
                items[position].loadImage();
            }
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The inflated view is also the key object for the page, matched by identity in
            // isViewFromObject.
            View view = LayoutInflater.from(BasePhotoViewActivity.this).inflate(R.layout.layout_photo_view, container, false);
            container.addView(view);

            // A fresh layout is inflated every time, so the holder's view fields are rebound below
            // even when the holder already exists.
            PhotoViewHolder holder = items[position];
            if (holder == null) {
                holder = new PhotoViewHolder(BasePhotoViewActivity.this);
                holder.position = position;
                holder.largePic = mLargePics.get(position);
                holder.originalPic = mOriginalPics.get(position);
                items[position] = holder;
            }
            holder.photoView = view.findViewById(R.id.photo_view);
            holder.errorLayout = view.findViewById(R.id.error_layout);
            holder.progressBar = view.findViewById(R.id.progress);

            holder.photoView.enable();
            holder.photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoTap();
                }
            });
            holder.photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return BasePhotoViewActivity.this.onLongClick();
                }
            });
            // Tapping the error area closes the viewer, while the retry button goes to the
            // holder's onClick.
            holder.errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            view.findViewById(R.id.retry_btn).setOnClickListener(holder);
            holder.loadImage();
            return view;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the slot keeps loadImage from touching views that have left the pager.
            items[position] = null;
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is recreated on notifyDataSetChanged, so pages after a removed one are
            // rebuilt with their new URLs.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Holds one page's views and URLs and serves as the retry button's click listener; it keeps an
     * explicit activity reference because it is a static class.
     */
    static class PhotoViewHolder implements View.OnClickListener {
        PhotoView photoView;
        View errorLayout;
        ProgressBar progressBar;
        String largePic;
        String originalPic;
        int position;
        BasePhotoViewActivity activity;
        String qrString;

        PhotoViewHolder(BasePhotoViewActivity activity) {
            this.activity = activity;
        }

        /**
         * The source is already a local file, so the memory and disk caches are skipped. Both
         * callbacks return false so Glide still sets the drawable or the error state, and the null
         * checks cover views that were never bound.
         */
        void loadFile(File cache) {
            activity.getQrCode(cache, position);
            RequestOptions options = new RequestOptions()
                    .skipMemoryCache(true)
                    .centerInside()
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            Glide.with(activity)
                    .load(cache)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (errorLayout != null) {
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    })
                    .into(photoView);
        }

        /**
         * Needs progressBar bound, which instantiateItem does before calling. Lookup order: cached
         * original, cached large picture, then a download of the large picture.
         */
        void loadImage() {
            progressBar.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(originalPic)) {
                File cache = FileUtil.getCachedFile(activity, originalPic);
                if (cache.exists()) {
                    loadFile(cache);
                    return;
                }
            }
            File cache = FileUtil.getCachedFile(activity, largePic);
            if (cache.exists()) {
                loadFile(cache);
                return;
            }
            // The large URL goes through Utils.encodeString before Glide requests it.
            Glide.with(activity)
                    .downloadOnly()
                    .load(Utils.encodeString(largePic))
                    .into(new SimpleTarget<File>() {
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);
                            if (errorLayout != null)
                                errorLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onResourceReady(File resource, Transition<? super File> transition) {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            // After copying, loadImage runs again and takes the cached-large
                            // branch; if the copy produced no cache file, Glide's downloaded file
                            // is shown directly, so the download is not repeated in a loop.
                            activity.saveDrawable(resource, largePic);
                            if (FileUtil.getCachedFile(activity, largePic).exists()) {
                                loadImage();
                            } else {
                                loadFile(resource);
                            }
                        }
                    });
        }

        @Override
        public void onClick(View v) {
            errorLayout.setVisibility(View.GONE);
            loadImage();
        }
    }
}
