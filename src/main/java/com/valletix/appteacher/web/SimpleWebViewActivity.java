package com.valletix.appteacher.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.activity.PhotoViewActivity;
import com.jalrorix.commonlib.fragment.AbsFragment;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.commonlib.fragment.SimpleCommonListener;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.commonlib.view.CustomWebView;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.ImageUtil;

import java.io.File;
import java.util.Map;

/**
 * Base of the app's screens (BaseViewActivity and the web and video containers): the status bar
 * colour they apply, on top of the shared screen functions, and the host side of web pages: the
 * current page (back goes through its history first), tab badges, and what pages ask the app for
 * (open a page, the photo viewer, the video player, tips, a screenshot).
 */
public abstract class SimpleWebViewActivity extends AbsFunctionActivity {

    /** The route of the video player (VideoPlayerActivity). */
    public static final String PATH_VIDEO_PLAYER = "/jalrorix/openVideoPlayer";
    protected static final int REQUEST_VIDEO = 0x3F1;

    protected int statusbarColor = Color.WHITE;

    private AbsWebViewFragment webFragment;
    private AbsWebViewFragment videoRequester;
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
            if (cmd.large_pic == null || cmd.large_pic.length == 0) {
                toast("没有可以查看的图片");
                return;
            }
            String[] thumbnails = cmd.thumbnail != null && cmd.thumbnail.length == cmd.large_pic.length ? cmd.thumbnail : cmd.large_pic;
            String[] originals = cmd.original_pic != null && cmd.original_pic.length == cmd.large_pic.length ? cmd.original_pic : cmd.large_pic;
            PhotoViewActivity.open(SimpleWebViewActivity.this, thumbnails, cmd.large_pic, originals, cmd.start_pos);
        }

        @Override
        public void onVideoPlay(AbsFragment fragment, JsonObject cmd) {
            playVideo(fragment instanceof AbsWebViewFragment ? (AbsWebViewFragment) fragment : webFragment, cmd);
        }

        @Override
        public void showTips(AbsFragment fragment, JsonObject data) {
            showDialog(text(data, "title"), text(data, "message"), "知道了", null);
        }

        @Override
        public void onScreenShot(CustomWebView webView, JsonObject data) {
            Bitmap bitmap = webView.capture();
            File file = new File(FileUtil.getFileCacheDir(SimpleWebViewActivity.this), "screenshot_" + System.currentTimeMillis() + ".jpg");
            ImageUtil.compressBmpToFile(bitmap, 90, file);
            bitmap.recycle();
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
        JsonElement dict = event.get("value_dict");
        if (dict == null || !dict.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : dict.getAsJsonObject().entrySet()) {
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
        if (fragment instanceof AbsWebViewFragment) {
            ((AbsWebViewFragment) fragment).setCommonListener(webListener);
        }
    }

    @Override
    public void onBackPressed() {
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
            uri = text(cmd, "url");
        }
        if (TextUtils.isEmpty(uri)) {
            toast("视频地址为空");
            return;
        }
        videoRequester = requester;
        JsonElement interrupt = cmd.get("interrupt");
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
        postcard.navigation(this, REQUEST_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VIDEO && videoRequester != null && videoRequester.getWebView() != null) {
            JsonObject result = new JsonObject();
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
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "1".equals(e.getAsString()) || "true".equals(e.getAsString()));
    }

    private static long number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : (long) e.getAsDouble();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
