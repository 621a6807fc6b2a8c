/*
 * Connects web pages hosted in fragments to this activity. onAttachFragment gives every
 * AbsWebViewFragment the one shared listener, and each request that listener receives becomes an
 * activity action. A request that needs another screen first records which fragment asked
 * (videoRequester, or imageRequester with imageCmd), and onActivityResult uses that record to send
 * the answer back to the same page through callJs. Pictures are handled in two steps: the chosen
 * ones wait in chosenImages until an upload, which runs on an I/O thread and reports on the main
 * thread. The JSON helpers at the end turn missing or null fields into null, false or 0.
 */
package com.valletix.appteacher.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.activity.PhotoViewActivity;
import com.jalrorix.commonlib.fragment.AbsFragment;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.commonlib.fragment.SimpleCommonListener;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.commonlib.view.CustomWebView;
import com.jalrorix.imageselector.ImageSelectorActivity;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the app's screens (BaseViewActivity and the web and video containers): the status bar
 * colour they apply, on top of the shared screen functions, and the host side of web pages: the
 * current page (back goes through its history first), tab badges, and what pages ask the app for
 * (open a page, the photo viewer, the video player, tips, a screenshot, picking and uploading pictures).
 */
public abstract class SimpleWebViewActivity extends AbsFunctionActivity {

    /** The route of the video player (VideoPlayerActivity). */
    public static final String PATH_VIDEO_PLAYER = "/jalrorix/openVideoPlayer";
    /**
     * onActivityResult uses these two codes to tell the video player's result from the image
     * selector's.
     */
    protected static final int REQUEST_VIDEO = 0x3F1;
    protected static final int REQUEST_IMAGE = 0x3F2;
    /**
     * Used for both the width and the height of the thumbnails that ImgUploadHelper makes.
     */
    private static final int THUMBNAIL_SIZE = 200;

    /**
     * Protected so that subclasses can set their own colour, with white as the starting value.
     */
    protected int statusbarColor = Color.WHITE;

    /**
     * The page that back navigation works on, and the fallback for video requests from a fragment
     * that is not a web page; it stays null until setWebFragment is called.
     */
    private AbsWebViewFragment webFragment;
    /**
     * Only one pending request of each kind is remembered, so a second request made before the
     * first result returns replaces the first, and the first page never gets an answer.
     */
    private AbsWebViewFragment videoRequester;
    private AbsWebViewFragment imageRequester;
    private Cmd imageCmd;
    /** The pictures chosen last (choose_image), for the next upload_image. */
    private ArrayList<ImageSelectorActivity.Result> chosenImages = new ArrayList<>();
    /** Badge numbers by view name, as the pages last set them. */
    protected final JsonObject tabReadValues = new JsonObject();

    /** What the pages of this screen ask the app for. */
    private final SimpleCommonListener webListener = new SimpleCommonListener() {
        @Override
        public void onSetTabRead(JsonObject data) {
            setTabRead(data);
        }

        @Override
        public void onOpenUrl(String url) {
            openView(url);
        }

        @Override
        public void onPhotoView(Cmd cmd) {
            // A missing or empty list of large pictures stops here with a toast instead of opening
            // an empty viewer.
            if (cmd.large_pic == null || cmd.large_pic.length == 0) {
                toast("没有可以查看的图片");
                return;
            }
            // The thumbnail list and the original list are used only when their length matches
            // large_pic, so the viewer always gets three arrays of equal length; for example, 3
            // large pictures with 2 thumbnails shows the large pictures as thumbnails too.
            String[] thumbnails = cmd.thumbnail != null && cmd.thumbnail.length == cmd.large_pic.length ? cmd.thumbnail : cmd.large_pic;
            String[] originals = cmd.original_pic != null && cmd.original_pic.length == cmd.large_pic.length ? cmd.original_pic : cmd.large_pic;
            PhotoViewActivity.open(SimpleWebViewActivity.this, thumbnails, cmd.large_pic, originals, cmd.start_pos);
        }

        @Override
        public void onVideoPlay(AbsFragment fragment, JsonObject cmd) {
            // A request from a fragment that is not a web page is answered through webFragment
            // instead.
            playVideo(fragment instanceof AbsWebViewFragment ? (AbsWebViewFragment) fragment : webFragment, cmd);
        }

        @Override
        public void showTips(AbsFragment fragment, JsonObject data) {
            showDialog(text(data, "title"), text(data, "message"), "知道了", null);
        }

        @Override
        public void onChooseImage(AbsFragment fragment, Cmd cmd) {
            // The cast is unchecked, but the shown code sets this listener only on
            // AbsWebViewFragment instances, in onAttachFragment.
            imageRequester = (AbsWebViewFragment) fragment;
            imageCmd = cmd;
            // max_upload caps how many pictures can be picked; the pick returns through
            // onActivityResult under REQUEST_IMAGE.
            ImageSelectorActivity.start(SimpleWebViewActivity.this, REQUEST_IMAGE, cmd.max_upload);
        }

        @Override
        public void onUploadImage(AbsFragment fragment, Cmd cmd) {
            uploadImages((AbsWebViewFragment) fragment, cmd);
        }

        @Override
        public void onScreenShot(CustomWebView webView, JsonObject data) {
            Bitmap bitmap = webView.capture();
            // The millisecond timestamp gives each capture its own file name in the app's cache
            // directory.
            File file = new File(FileUtil.getFileCacheDir(SimpleWebViewActivity.this), "screenshot_" + System.currentTimeMillis() + ".jpg");
            ImageUtil.compressBmpToFile(bitmap, 90, file);
            // The bitmap is freed as soon as it has been written, because only the file is used
            // after this point.
            bitmap.recycle();
            // The page learns whether the file was written, and its path, before showShareImage is
            // called; the share step runs only when the file exists.
            webView.callJs("onScreenShot", file.exists(), file.getAbsolutePath());
            if (file.exists()) {
                showShareImage(file);
            }
        }
    };

    public AbsWebViewFragment getWebFragment() {
        return webFragment;
    }

    public void setWebFragment(AbsWebViewFragment webFragment) {
        this.webFragment = webFragment;
    }

    /**
     * A page set the badge numbers of tabs: {"value_dict": {viewName: number, …}}. Screens with
     * tabs show them; here they are kept by view name.
     */
    public void setTabRead(JsonObject event) {
        // Only the value_dict object is read; a missing value or one that is not an object leaves
        // every badge unchanged.
        JsonElement dict = event.get("value_dict");
        if (dict == null || !dict.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : dict.getAsJsonObject().entrySet()) {
            // add overwrites an existing key, so names missing from an event keep their old
            // numbers; for example, {notice: 2} followed by {homework: 1} leaves both badges set.
            tabReadValues.add(e.getKey(), e.getValue());
        }
    }

    /** An error message with one button; the button and the back key both run onOk. */
    public void showErrorDialog(String msg, View.OnClickListener onOk) {
        showDialog("提示", msg, "确定", onOk, onOk);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every web fragment attached to this activity reports to the same listener, which is what
        // lets the callbacks above reach the activity.
        if (fragment instanceof AbsWebViewFragment) {
            ((AbsWebViewFragment) fragment).setCommonListener(webListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first moves through the visible page's own history; the activity handles it only
        // when there is no visible page or goBack returns false.
        if (webFragment != null && webFragment.isVisible() && webFragment.goBack()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Opens the video player for a page's video_play command (video_uri or url, title, auto_play,
     * seek_time, duration, size, can_save, notify_url, interrupt, need_portrait, local_file); its
     * result goes back to the page as onVideoResult({...}).
     */
    protected void playVideo(AbsWebViewFragment requester, JsonObject cmd) {
        String uri = text(cmd, "video_uri");
        if (TextUtils.isEmpty(uri)) {
            // video_uri takes priority over url; when both are missing or empty, the method ends
            // with a toast and no player opens.
            uri = text(cmd, "url");
        }
        if (TextUtils.isEmpty(uri)) {
            toast("视频地址为空");
            return;
        }
        // Recorded before navigating so that onActivityResult can find the page again.
        videoRequester = requester;
        // interrupt can be a string, a number or nested JSON: a primitive is passed as its text,
        // while an object or array is passed as serialized JSON.
        JsonElement interrupt = cmd.get("interrupt");
        // The helpers turn missing fields into null strings, false flags and zero numbers;
        // seek_time and duration are cut down to int, so 12.9 becomes 12.
        Postcard postcard = ARouter.getInstance().build(PATH_VIDEO_PLAYER)
                .withString("video_uri", uri)
                .withString("title", text(cmd, "title"))
                .withString("notify_url", text(cmd, "notify_url"))
                .withBoolean("auto_play", bool(cmd, "auto_play"))
                .withBoolean("can_save", bool(cmd, "can_save"))
                .withBoolean("need_portrait", bool(cmd, "need_portrait"))
                .withBoolean("local_file", bool(cmd, "local_file"))
                .withInt("seek_time", (int) number(cmd, "seek_time"))
                .withInt("duration", (int) number(cmd, "duration"))
                .withLong("size", number(cmd, "size"));
        if (interrupt != null && !interrupt.isJsonNull()) {
            postcard.withString("interrupt", interrupt.isJsonPrimitive() ? interrupt.getAsString() : interrupt.toString());
        }
        // Started for a result, so the player's answer returns to onActivityResult under
        // REQUEST_VIDEO.
        postcard.navigation(this, REQUEST_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the page no longer has a web view, no answer is sent.
        if (requestCode == REQUEST_VIDEO && videoRequester != null && videoRequester.getWebView() != null) {
            JsonObject result = new JsonObject();
            // ok depends only on the result code; the detailed fields are added only when the
            // player returned an intent, so a result with no intent sends just {ok}.
            result.addProperty("ok", resultCode == RESULT_OK);
            if (data != null) {
                result.addProperty("result_state", data.getBooleanExtra("result_state", false));
                result.addProperty("result_duration", data.getStringExtra("result_duration"));
                result.addProperty("result_complete", data.getFloatExtra("result_complete", 0));
                result.addProperty("integrity", data.getStringExtra("integrity"));
                result.addProperty("notify_url", data.getStringExtra("notify_url"));
            }
            videoRequester.getWebView().callJs("onVideoResult", result);
            videoRequester = null;
        } else if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && imageRequester != null) {
            // Replaces any earlier selection; a pick that does not end in RESULT_OK keeps the
            // previous pictures.
            chosenImages = ImageSelectorActivity.getResults(data);
            // With direct_upload the pictures are uploaded at once; otherwise the page only learns
            // how many were picked and must send upload_image later.
            if (imageCmd.direct_upload) {
                uploadImages(imageRequester, imageCmd);
            } else {
                imageRequester.getWebView().callJs("onChooseImage", chosenImages.size());
            }
        }
    }

    /**
     * Uploads the pictures chosen last for a page (choose_image with direct_upload, or upload_image) to
     * cmd.url, or to OSS with cmd.oss_token, showing the progress; the page then gets
     * onUploadImage({ok, obj_id, images: [{index, path, thumbnail, url, name, object_key}]}), or ok false
     * and the message.
     */
    private void uploadImages(final AbsWebViewFragment page, Cmd cmd) {
        // An upload needs pictures from an earlier successful choose_image.
        if (chosenImages.isEmpty()) {
            toast("请先选择图片");
            return;
        }
        // When oss_token is present, the OSS constructor is used; otherwise the pictures go to
        // cmd.url.
        ImgUploadHelper helper = cmd.oss_token != null
                ? new ImgUploadHelper(this, cmd.obj_id, null, THUMBNAIL_SIZE, THUMBNAIL_SIZE, cmd.oss_token, null)
                : new ImgUploadHelper(this, cmd.obj_id, THUMBNAIL_SIZE, THUMBNAIL_SIZE, cmd.url, null);
        // reply and images fill up as events arrive and are sent once, on completion or on error,
        // so a failure after some pictures still reports the ones already done.
        final JsonObject reply = new JsonObject();
        reply.addProperty("obj_id", cmd.obj_id);
        final JsonArray images = new JsonArray();
        reply.add("images", images);
        updateProgress("正在上传");
        // The upload runs on the I/O scheduler, and every callback runs on the main thread, where
        // the dialog and the JSON objects are touched.
        helper.upload(chosenImages).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ImgUploadHelper.UploadEvent>() {
                    @Override
                    public void accept(ImgUploadHelper.UploadEvent e) {
                        // Type 0 is a progress event and only changes the dialog text; for
                        // example, index 1 of 3 with current 512 of total 1024 shows "正在上传 2/3
                        // (50%)". Any other type is handled as one finished picture.
                        if (e.type == 0) {
                            updateProgress("正在上传 " + (e.index + 1) + "/" + e.uploadSize
                                    + " (" + e.current * 100 / e.total + "%)");
                            return;
                        }
                        JsonObject image = new JsonObject();
                        image.addProperty("index", e.index);
                        image.addProperty("path", e.result.path);
                        image.addProperty("thumbnail", e.base64Data);
                        image.addProperty("object_key", e.objectKey);
                        // url and name are added only when the event carries a server response.
                        if (e.netResponse != null) {
                            image.addProperty("url", e.netResponse.web_url);
                            image.addProperty("name", e.netResponse.img_name);
                        }
                        images.add(image);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        // The error message is added to whatever images were already listed, and
                        // the page gets ok false.
                        reply.addProperty("message", t.getMessage());
                        uploaded(page, reply, false);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        uploaded(page, reply, true);
                    }
                });
    }

    private void uploaded(AbsWebViewFragment page, JsonObject reply, boolean ok) {
        // Runs for both outcomes, so the progress display always closes once the upload has ended.
        dismissLoadingDialog();
        reply.addProperty("ok", ok);
        // If the page lost its web view during the upload, the reply is dropped.
        if (page.getWebView() != null) {
            page.getWebView().callJs("onUploadImage", reply);
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or a JSON null gives null; any other element is read through getAsString.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // True for a JSON boolean true or for the strings "1" and "true"; the number 1 also
        // counts, because its string form is "1". Everything else, including "false", "0", 1.0 and
        // a missing key, is false.
        return e != null && !e.isJsonNull() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "1".equals(e.getAsString()) || "true".equals(e.getAsString()));
    }

    private static long number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            // Any numeric form is read as a double and truncated, so "7.8" gives 7; text that is
            // not a number gives 0 instead of throwing.
            return e == null || e.isJsonNull() ? 0 : (long) e.getAsDouble();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
