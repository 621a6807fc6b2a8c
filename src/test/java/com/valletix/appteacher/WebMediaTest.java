/*
 * Drives the app's web, video, photo and picture-upload screens under Robolectric against the
 * local HTTP server that BackendRule runs. Each test launches a screen through the app's own entry
 * point (an ARouter route, WebViewUtil.openView or PhotoViewActivity.open). It takes the launched
 * Intent from the application shadow with nextStarted and builds the activity from it. It then
 * drives the screen through JS bridge messages, clicks and touches, and checks views, evaluated
 * JavaScript, toasts, result intents and written files. setUp logs in and selects Wi-Fi before
 * every test. The get and post helpers send the session from PreferenceUtil, so their responses
 * can be compared byte for byte with what the app loaded, and idleFor moves simulated time forward
 * for the players.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.find;
import static com.valletix.appteacher.BackendRule.first;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bm.library.PhotoView;
import com.google.android.exoplayer.lib.AbsPlayerFragment;
import com.google.android.exoplayer.lib.ExoPlayerFragment;
import com.google.android.exoplayer.lib.MediaPlayerFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.activity.PhotoViewActivity;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.commonlib.view.CustomWebView;
import com.jalrorix.imageselector.ImageSelectorActivity;
import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.videocache.VideoCacheUtils;
import com.valletix.appteacher.web.BaseWebViewActivity;
import com.valletix.appteacher.web.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Web pages, the video players, the photo viewer and the image upload, against the stand-in
 * backend: one short test per job, each started the way the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebMediaTest {

    /**
     * JUnit only applies rules declared on public fields; this one supplies the server URL,
     * login() and the static helpers imported above.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Root URL of this test's server, set in setUp; every page, video, API and image URL in the
     * tests is built on it.
     */
    private String base;
    /**
     * A client apart from the app's own networking, used only to fetch what the app should have
     * shown or stored, so the two results can be compared.
     */
    private final OkHttpClient http = new OkHttpClient();

    /**
     * Runs after the rule has started the server, so backend.server is ready here; the login comes
     * before any screen opens.
     */
    @Before
    public void setUp() throws Exception {
        // Read once per test, because the server's URL belongs to this test's rule instance.
        base = backend.server.url();
        // Each test starts logged in; get, post and the cookie check read the session from
        // PreferenceUtil afterwards.
        backend.login();
        // On Wi-Fi, so the players play without the mobile-data hint.
        shadowOf((ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Returns the whole body as bytes so callers can assertArrayEquals it against files, cache
     * entries and picked JPEGs; a non-2xx status fails the test with a message such as ".../9.mp4
     * -> 404".
     */
    private byte[] get(String url) throws IOException {
        // The Cookie header holds the raw PreferenceUtil session value, the same value the web
        // container's cookie is checked to contain.
        Request request = new Request.Builder().url(url).header("Cookie", PreferenceUtil.getSession(context())).build();
        // try-with-resources closes the response, and with it the connection, even when the status
        // assertion throws.
        try (Response response = http.newCall(request).execute()) {
            assertTrue(url + " -> " + response.code(), response.isSuccessful());
            return response.body().bytes();
        }
    }

    /** A request as the app's API requests are made: POST with an empty body. */
    private String post(String url) throws IOException {
        // Unlike get, the status is not checked; a failed call only shows up when jsonField cannot
        // find its field in the returned text. RequestBody.create(null, new byte[0]) gives a
        // zero-length body without a content type.
        Request request = new Request.Builder().url(url).header("Cookie", PreferenceUtil.getSession(context()))
                .post(RequestBody.create(null, new byte[0])).build();
        try (Response response = http.newCall(request).execute()) {
            return response.body().string();
        }
    }

    private static String jsonField(String json, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(name + " in " + json, m.find());
        return m.group(1);
    }

    /** The activity the router (or a context) started last, as its intent. */
    private static Intent nextStarted() {
        Application app = (Application) context();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Steps the main looper 100 ms at a time instead of in one jump, so repeating callbacks
     * (playback progress, quiz time checks) run at every step. ms is rounded up to whole steps;
     * for example 2600 runs 26 steps and 250 runs 3 (300 ms).
     */
    private static void idleFor(long ms) {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    // ---- 1. web container ----

    @Test
    public void webContainerShowsTabsWithSessionBadgesAndCloses() throws IOException {
        // Two tab pages; with select_index 1 below, the homework page is the first one shown.
        String notice = base + "/app/msg/notice";
        String homework = base + "/app/msg/homework";
        // The four arrays are read by index: entry 0 pairs the notice URL with "通知" and view name
        // "notice", and entry 1 does the same for homework. The templates are empty strings.
        Bundle pages = new Bundle();
        pages.putStringArray("urls", new String[]{notice, homework});
        pages.putStringArray("titles", new String[]{"通知", "作业"});
        pages.putStringArray("view_names", new String[]{"notice", "homework"});
        pages.putStringArray("templates", new String[]{"", ""});
        // navigation() without a context launches through the application, which is why
        // nextStarted reads the Application shadow.
        ARouter.getInstance().build("/jalrorix/openBaseWebView").with(pages).withInt("select_index", 1).navigation();
        Intent start = nextStarted();
        assertEquals(BaseWebViewActivity.class.getName(), start.getComponent().getClassName());
        // setup().visible() runs create, start and resume and attaches the window, so tabs and the
        // pager have views that can be clicked.
        BaseWebViewActivity web = Robolectric.buildActivity(BaseWebViewActivity.class, start).setup().visible().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.getRequestedOrientation());

        ViewGroup tabs = web.findViewById(R.id.segment_control);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        ViewPager pager = web.findViewById(R.id.view_pager);
        // Item 1 matches the select_index passed to the route.
        assertEquals(1, pager.getCurrentItem());
        AbsWebViewFragment page = web.getWebFragment();
        assertEquals("homework", page.getViewName());
        CustomWebView webView = page.getWebView();
        // The fragment loads its URL after it attaches, so the test waits for the load instead of
        // checking at once.
        waitFor(() -> homework.equals(shadowOf(webView).getLastLoadedUrl()));
        // The page loads with the API session's cookie; the stand-in serves it with its bridge calls.
        assertTrue(CookieManager.getInstance().getCookie(homework).contains(PreferenceUtil.getSession(context())));
        // Fetching the same page directly with the session shows the served HTML contains the
        // set_tab_read call that the test then sends by hand through the bridge.
        assertTrue(new String(get(homework), "UTF-8").contains("set_tab_read"));

        // The page's onload: unread counts for both tabs.
        AbsWebViewFragment.JsBridge bridge = (AbsWebViewFragment.JsBridge) shadowOf(webView).getJavascriptInterface("jalrorix");
        // value_dict is keyed by view name, so "notice":3 lands on tab 0 and "homework":2 on tab
        // 1, following the view_names order.
        bridge.postMessage("{\"command\":\"set_tab_read\",\"value_dict\":{\"notice\":3,\"homework\":2}}");
        // The badge text is set after the bridge call returns, so the test waits for it before
        // reading.
        waitFor(() -> "3".equals(badge(tabs, 0).getText().toString()));
        assertEquals(View.VISIBLE, badge(tabs, 0).getVisibility());
        assertEquals("2", badge(tabs, 1).getText().toString());

        // Tapping the first tab shows the notice page, which then loads.
        ((ViewGroup) tabs.getChildAt(0)).performClick();
        // After the tab switch, getWebFragment returns the notice page's fragment, so the view
        // name is checked before that fragment's web view is read.
        waitFor(() -> web.getWebFragment() != null && "notice".equals(web.getWebFragment().getViewName()));
        CustomWebView noticeView = web.getWebFragment().getWebView();
        waitFor(() -> notice.equals(shadowOf(noticeView).getLastLoadedUrl()));

        // "关闭" on a page closes the screen of its view name.
        bridge.postMessage("{\"command\":\"close_view\",\"view_name\":\"homework\"}");
        waitFor(web::isFinishing);

        // A single page through WebViewUtil.openView: no tabs.
        WebViewUtil.openView(base + "/app/help/");
        // The earlier intent was already consumed, so nextStarted returns the launch made by
        // openView.
        BaseWebViewActivity single = Robolectric.buildActivity(BaseWebViewActivity.class, nextStarted()).setup().visible().get();
        assertEquals(View.GONE, single.findViewById(R.id.segment_control).getVisibility());
        waitFor(() -> single.getWebFragment() != null
                && (base + "/app/help/").equals(shadowOf(single.getWebFragment().getWebView()).getLastLoadedUrl()));
    }

    /**
     * Relies on each tab being a ViewGroup whose second child is the badge TextView; another tab
     * layout would break the cast or read the wrong view.
     */
    private static TextView badge(ViewGroup tabs, int index) {
        return (TextView) ((ViewGroup) tabs.getChildAt(index)).getChildAt(1);
    }

    // ---- 2. video player (MediaPlayerFragment) ----

    @Test
    public void videoPlayerPlaysStopsAtTheQuizAndReturnsWatchedRanges() throws IOException {
        String video = base + "/app/video/1.mp4";
        // The device's decoder: every source is a 60 s video, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // One quiz with data_id 1 at interrupt_time 2000 ms; web_url is the page loaded into the
        // quiz fragment.
        String interrupt = "{\"web_url\":\"" + base + "/app/interrupt/1\",\"data\":[{\"data_id\":1,\"interrupt_time\":2000}]}";
        // notify_url comes back unchanged in the result intent checked after Back.
        ARouter.getInstance().build("/jalrorix/openVideoPlayer")
                .withString("video_uri", video)
                .withString("title", "第1课")
                .withBoolean("auto_play", true)
                .withInt("duration", 60)
                .withBoolean("can_save", true)
                .withString("notify_url", base + "/app/course/video/1")
                .withString("interrupt", interrupt)
                .navigation();
        // The controller is kept so the screen can later be paused, stopped and destroyed in
        // order.
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, nextStarted()).setup().visible();
        VideoPlayerActivity player = screen.get();
        MediaPlayerFragment fragment = (MediaPlayerFragment) player.getSupportFragmentManager().findFragmentByTag("video_fragment");
        assertNotNull(fragment);
        // The compositor hands the video view its surface; the player then prepares through the cache proxy.
        TextureView texture = fragment.getView().findViewById(R.id.texture_view);
        // The player does not prepare until it has a surface. SurfaceTexture(0) and the 640x360
        // size take the place of the display compositor.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        waitFor(fragment::isPlaying);

        // Plays to the quiz at 2 s: the quiz page gets showInterrupt(1, …) and the video pauses.
        AbsWebViewFragment quiz = (AbsWebViewFragment) player.getSupportFragmentManager().findFragmentByTag("interrupt_fragment");
        CustomWebView quizView = quiz.getWebView();
        waitFor(() -> (base + "/app/interrupt/1").equals(shadowOf(quizView).getLastLoadedUrl()));
        // 2000 ms up to the quiz plus 600 ms of margin; the evaluated JavaScript carries data_id 1
        // as the first argument.
        idleFor(2600);
        assertTrue(shadowOf(quizView).getLastEvaluatedJavascript().contains("showInterrupt(1,"));
        assertFalse(fragment.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.interrupt_layout).getVisibility());

        // The page answers (set_title, hide_interrupt): the quiz goes away and the video plays on.
        AbsWebViewFragment.JsBridge bridge = (AbsWebViewFragment.JsBridge) shadowOf(quizView).getJavascriptInterface("jalrorix");
        bridge.postMessage("{\"command\":\"set_title\",\"title\":\"第1题\"}");
        bridge.postMessage("{\"command\":\"hide_interrupt\"}");
        waitFor(fragment::isPlaying);
        assertEquals("第1题", ((TextView) player.findViewById(R.id.interrupt_title)).getText().toString());
        // Playback resumes near 2000 ms, so after 3000 ms it is near 5000 ms; the 4000 bound
        // leaves a second of slack.
        idleFor(3000);
        assertTrue(fragment.getTime() >= 4000);

        // A touch on the seek bar that does not move it, and a swipe too short to show the seek hint,
        // leave playback where it is.
        View controls = player.findViewById(R.id.media_controller);
        SeekBar seekBar = controls.findViewById(R.id.seekbar);
        long at = fragment.getTime();
        // Start and stop of tracking with no progress change in between; the playback time may
        // fall back by at most 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idleFor(100);
        assertTrue(fragment.getTime() + " after " + at, fragment.getTime() >= at - 1500);
        at = fragment.getTime();
        // A 200 px horizontal drag from x=300 to x=500 over 100 ms; the time must not move
        // backwards afterwards.
        controls.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        controls.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 500, 200, 0));
        controls.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 500, 200, 0));
        idleFor(100);
        assertTrue(fragment.getTime() + " after " + at, fragment.getTime() >= at);

        // The proxy the player was given streams the backend's file and keeps it in the cache.
        String proxyUrl = VideoCacheUtils.getProxy(context()).getProxyUrl(video);
        assertTrue(proxyUrl.startsWith("http://127.0.0.1:"));
        assertArrayEquals(get(video), get(proxyUrl));
        waitFor(() -> VideoCacheUtils.getProxy(context()).isCached(video));

        // "保存" (can_save) copies the cached stream, not the server path, to Movies.
        player.findViewById(R.id.save).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The saved name is the video's file name with ".mp4" appended ("1.mp4" becomes
        // "1.mp4.mp4"), and its length equals the cache file's length.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "1.mp4.mp4");
        assertEquals(VideoCacheUtils.getProxy(context()).getCacheFile(video).length(), saved.length());

        // Back: the watched share and ranges go to the caller.
        player.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        Intent result = shadowOf(player).getResultIntent();
        assertTrue(result.getBooleanExtra("result_state", false));
        assertEquals(base + "/app/course/video/1", result.getStringExtra("notify_url"));
        assertTrue(result.getFloatExtra("result_complete", 0) > 5);
        assertTrue(result.getStringExtra("integrity"), result.getStringExtra("integrity").startsWith("("));
        // Once the screen is gone, its controls no longer poll the player each second.
        TextView playTime = controls.findViewById(R.id.play_time_view);
        // Once destroyed, nothing should write to the time view again: it is cleared and checked
        // empty after 2 s of idling.
        screen.pause().stop().destroy();
        playTime.setText("");
        idleFor(2000);
        assertEquals("", playTime.getText().toString());

        // A 30-minute lesson resumed at 25:00: the ranges sent back are still in milliseconds, not overflowed.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1800000, 0));
        ARouter.getInstance().build("/jalrorix/openVideoPlayer").withString("video_uri", video).withBoolean("auto_play", true)
                .withInt("duration", 1800).withInt("seek_time", 1500).withString("notify_url", base + "/app/course/video/1").navigation();
        VideoPlayerActivity late = Robolectric.buildActivity(VideoPlayerActivity.class, nextStarted()).setup().visible().get();
        MediaPlayerFragment lateVideo = (MediaPlayerFragment) late.getSupportFragmentManager().findFragmentByTag("video_fragment");
        ((TextureView) lateVideo.getView().findViewById(R.id.texture_view)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        waitFor(lateVideo::isPlaying);
        idleFor(2000);
        late.onBackPressed();
        String integrity = shadowOf(late).getResultIntent().getStringExtra("integrity");
        assertTrue(integrity, integrity.startsWith("(150") && !integrity.contains("-"));
    }

    // ---- 3. ExoPlayerFragment ----

    /** Records what a player fragment reports. */
    private static class Events implements AbsPlayerFragment.PlayerEventListener {
        /**
         * Synchronized, so the test can read the list while player callbacks add to it.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        @Override public void onUnmute() { seen.add("unmute"); }
        @Override public void onPlayCompleted() { seen.add("completed"); }
        @Override public void onPlayStateChanged(boolean playing) { seen.add("playing " + playing); }
        @Override public void onContactService() { seen.add("kefu"); }
        @Override public void onPrepared(long durationMs) { seen.add("prepared " + durationMs); }
        @Override public void onRetry() { seen.add("retry"); }
        @Override public void onBuffering(boolean buffering) { seen.add("buffering " + buffering); }
        @Override public void onPlayError(Exception e) { seen.add("error"); }
    }

    /**
     * Replacing android.R.id.content swaps out the previous player fragment. commitNow makes the
     * fragment's view exist when this returns, so callers can look up its buttons at once.
     */
    private static ExoPlayerFragment showExo(FragmentActivity host, Uri uri, Events events) {
        ExoPlayerFragment fragment = ExoPlayerFragment.newInstance(true, false, 0, 60, 0, "视频", uri, null, true, true);
        fragment.setPlayerListener(events);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void exoPlayerBuffersPlaysRetriesAndSaves() throws IOException {
        // A plain FragmentActivity hosts the fragment, so these checks do not depend on any app
        // screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();

        // A remote video: buffering, then ready at the duration from its header, then playing.
        Events events = new Events();
        ExoPlayerFragment remote = showExo(host, Uri.parse(base + "/app/video/2.mp4"), events);
        waitFor(remote::isPlaying);
        assertEquals(60000, remote.getDuration());
        assertTrue(events.seen.toString(), events.seen.contains("buffering true"));
        assertTrue(events.seen.toString(), events.seen.contains("buffering false"));
        assertTrue(events.seen.contains("prepared 60000"));
        long before = remote.getTime();
        idleFor(2000);
        // Two seconds of idling must advance playback by at least 1900 ms; 100 ms is allowed as
        // slack.
        assertTrue(remote.getTime() >= before + 1900);

        // A video that is not there: the error page; retry loads it again.
        Events failing = new Events();
        // The server has no file at this path, so loading it reports an error.
        ExoPlayerFragment missing = showExo(host, Uri.parse(base + "/app/video/9.mp4"), failing);
        waitFor(() -> failing.seen.contains("error"));
        assertFalse(missing.isSuccess());
        View retryLayout = missing.getView().findViewById(R.id.retry_layout);
        assertEquals(View.VISIBLE, retryLayout.getVisibility());
        missing.getView().findViewById(R.id.retry_button).performClick();
        assertTrue(failing.seen.contains("retry"));
        // The retry reloads the same missing file, so a second "error" event proves the reload
        // really ran.
        waitFor(() -> Collections.frequency(failing.seen, "error") == 2);

        // A downloaded video plays from its file and "保存" copies it to Movies.
        File local = new File(context().getCacheDir(), "lesson2.mp4");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(get(base + "/app/video/2.mp4"));
        }
        ExoPlayerFragment offline = showExo(host, Uri.fromFile(local), new Events());
        waitFor(offline::isPlaying);
        offline.getView().findViewById(R.id.save).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "lesson2.mp4.mp4");
        // The copy has the downloaded file's length; as with the cached video, the name gets
        // ".mp4" appended.
        assertEquals(local.length(), saved.length());

        // On mobile data, "继续播放" on the hint and then a failed load: the error page keeps its retry button.
        shadowOf((ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Events onMobile = new Events();
        // On mobile data the Wi-Fi hint shows before anything plays; the continue button then
        // loads the missing file.
        ExoPlayerFragment hinted = showExo(host, Uri.parse(base + "/app/video/9.mp4"), onMobile);
        assertEquals(View.VISIBLE, hinted.getView().findViewById(R.id.fl_noWiFi_hint).getVisibility());
        hinted.getView().findViewById(R.id.tv_continue_play).performClick();
        waitFor(() -> onMobile.seen.contains("error"));
        assertEquals(View.VISIBLE, hinted.getView().findViewById(R.id.retry_layout).getVisibility());
        assertEquals(View.VISIBLE, hinted.getView().findViewById(R.id.retry_button).getVisibility());
    }

    // ---- 4. photo viewer ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoViewerPagesSavesAndOpensAnAppQrCode() throws IOException {
        // The course QR code the schedule page shows (first running course).
        String classes = post(base + "/btob/api/class/1");
        String schedule = post(jsonField(classes, "schedule_url"));
        String qr = jsonField(schedule, "qrcode_url");
        assertNotNull("a course QR image", qr);
        String banner = base + "/app/img/banner-1.png";
        // The same two URLs are passed in all three arrays; with the last argument 1 the label
        // reads "1/2" and pager child 0 holds the QR image.
        PhotoViewActivity.open(context(), new String[]{qr, banner}, new String[]{qr, banner}, new String[]{qr, banner}, 1);
        Intent start = nextStarted();
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, start).setup().visible().get();
        TextView number = viewer.findViewById(R.id.page_number);
        assertEquals("1/2", number.getText().toString());
        String qrUrl = qr;
        // The QR image must be in the file cache before it can be decoded or downloaded.
        waitFor(() -> FileUtil.getCachedFile(viewer, qrUrl).exists());
        ViewPager pager = viewer.findViewById(R.id.view_pager);

        // Long press: the options, with "识别二维码" once the page's code has been read.
        PhotoView photo = pager.getChildAt(0).findViewById(R.id.photo_view);
        // The QR option appears only after the code has been read, so the test long-presses
        // repeatedly. Each dialog without the option is dismissed so the latest dialog is always
        // the fresh one.
        waitFor(() -> {
            photo.performLongClick();
            AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
            boolean hasQr = items(options).contains(PhotoViewActivity.QRCODE);
            if (!hasQr) {
                options.dismiss();
            }
            return hasQr;
        });
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(PhotoViewActivity.DOWNLOAD, items(options).get(0));
        click(options, PhotoViewActivity.DOWNLOAD);
        waitFor(() -> viewer.getString(R.string.download_success).equals(ShadowToast.getTextOfLatestToast()));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Downloading copies the cached file into Pictures under its cache name with ".jpg"
        // appended.
        assertTrue(new File(pictures, FileUtil.getCachedFile(viewer, qr).getName() + ".jpg").exists());

        // The code holds a join page of the app's own server: it opens in the web container.
        photo.performLongClick();
        // The decoded link points into this server's /app/join/app/ path, so the app opens it in
        // its own web container with the link as the "url" extra.
        click((AlertDialog) ShadowDialog.getLatestDialog(), PhotoViewActivity.QRCODE);
        Intent web = nextStarted();
        assertEquals(BaseWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").startsWith(base + "/app/join/app/"));

        // Paging to the second item updates the label to "2/2".
        pager.setCurrentItem(1);
        assertEquals("2/2", number.getText().toString());
    }

    /**
     * Titles come from the adapter in display order, so index 0 is the first option shown.
     */
    private static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return titles;
    }

    /**
     * The index serves as both position and id. Idling the main looper afterwards runs the work
     * the item handler posted before the caller asserts.
     */
    private static void click(AlertDialog dialog, String title) {
        int index = items(dialog).indexOf(title);
        assertTrue(title, index >= 0);
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- 5. picking and uploading pictures ----

    /** A JPEG picture of one colour saved to the gallery (added at the time given), as its bytes. */
    private static byte[] photo(String name, int color, long added) throws IOException {
        // A 640x480 bitmap in one colour compressed to JPEG at quality 90. The returned bytes are
        // exactly those written, so uploads can be compared byte for byte.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The picker lists newest first, so a larger DATE_ADDED puts a picture earlier; a.jpg (2)
        // comes before b.jpg (1).
        values.put(MediaStore.Images.Media.DATE_ADDED, added);
        Uri uri = context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = context().getContentResolver().openOutputStream(uri)) {
            out.write(jpeg.toByteArray());
        }
        // Robolectric's media provider stamps DATE_ADDED with the insert time; the given one is set again.
        ContentValues date = new ContentValues();
        date.put(MediaStore.Images.Media.DATE_ADDED, added);
        context().getContentResolver().update(uri, date, null, null);
        return jpeg.toByteArray();
    }

    /** In the picker the page opened: taps the first two pictures and 完成, and hands the result back. */
    private static void pickTwo(BaseWebViewActivity web) {
        // Idling lets the bridge's startActivityForResult run, so the shadow holds the picker
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
        ImageSelectorActivity picker = Robolectric.buildActivity(ImageSelectorActivity.class, request.intent).setup().get();
        GridView grid = first(picker.getWindow().getDecorView(), GridView.class);
        // Positions 0 and 1 are the two newest pictures, in the order of the photos list.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        // Relies on the first Button in the picker's view tree being 完成.
        first(picker.getWindow().getDecorView(), Button.class).performClick();
        // Hands the picker's result back to the web activity as the reply to its original request.
        shadowOf(web).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The argument of the page's function the app called last. */
    private static JsonElement lastCall(CustomWebView view, String function) {
        // Expects text shaped like "...window.fn({...});}" and parses what lies between
        // "window.fn(" and the last ");}". A null script becomes "null" and fails the assertion
        // with that text.
        String js = String.valueOf(shadowOf(view).getLastEvaluatedJavascript());
        String call = "window." + function + "(";
        assertTrue(js, js.contains(call));
        return new JsonParser().parse(js.substring(js.indexOf(call) + call.length(), js.lastIndexOf(");}")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagePicksTwoPicturesAndUploadsThemToServerAndOss() throws Exception {
        // The gallery the picker lists, newest first.
        List<byte[]> photos = Arrays.asList(photo("a.jpg", Color.BLUE, 2), photo("b.jpg", Color.RED, 1));
        WebViewUtil.openView(base + "/app/settings/");
        BaseWebViewActivity web = Robolectric.buildActivity(BaseWebViewActivity.class, nextStarted()).setup().visible().get();
        CustomWebView view = web.getWebFragment().getWebView();
        AbsWebViewFragment.JsBridge bridge = (AbsWebViewFragment.JsBridge) shadowOf(view).getJavascriptInterface("jalrorix");

        // Server form: uploaded as soon as picked, with the progress shown; the page gets each picture's URL.
        bridge.postMessage("{\"command\":\"choose_image\",\"max_upload\":2,\"obj_id\":\"album\",\"direct_upload\":true,"
                + "\"url\":\"" + base + "/app/upload/\"}");
        pickTwo(web);
        // The dialog is kept before it closes, so its last progress text can still be found
        // afterwards.
        Dialog progress = web.getLoadingDialog();
        assertNotNull(progress);
        waitFor(() -> web.getLoadingDialog() == null);
        // The last progress text counts both pictures, which shows each one was sent.
        assertNotNull(find(progress.getWindow().getDecorView(), "正在上传 2/2 (100%)"));
        JsonObject done = lastCall(view, "onUploadImage").getAsJsonObject();
        assertTrue(done.get("ok").getAsBoolean());
        JsonArray images = done.getAsJsonArray("images");
        assertEquals(2, images.size());
        for (int i = 0; i < 2; i++) {
            // Each returned URL serves exactly the JPEG that was picked, in pick order.
            assertArrayEquals(photos.get(i), get(images.get(i).getAsJsonObject().get("url").getAsString()));
        }
        // The thumbnail arrives as NO_WRAP Base64 and decodes to an image no wider than 200 px.
        byte[] thumb = Base64.decode(images.get(0).getAsJsonObject().get("thumbnail").getAsString(), Base64.NO_WRAP);
        assertTrue(BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth() <= 200);

        // OSS form: picked first, then uploaded on the page's upload_image with the server's credentials.
        bridge.postMessage("{\"command\":\"choose_image\",\"max_upload\":2}");
        pickTwo(web);
        assertEquals(2, lastCall(view, "onChooseImage").getAsInt());
        // The server's token JSON is passed whole as oss_token; its objectKey, endpoint and
        // bucketName build the storage paths checked below.
        JsonObject token = new JsonParser().parse(new String(get(base + "/app/oss/token"), "UTF-8")).getAsJsonObject();
        bridge.postMessage("{\"command\":\"upload_image\",\"obj_id\":\"album\",\"oss_token\":" + token + "}");
        waitFor(() -> shadowOf(view).getLastEvaluatedJavascript().contains("onUploadImage"));
        JsonArray keys = lastCall(view, "onUploadImage").getAsJsonObject().getAsJsonArray("images");
        assertEquals(2, keys.size());
        for (int i = 0; i < 2; i++) {
            String key = keys.get(i).getAsJsonObject().get("object_key").getAsString();
            // Every object key begins with the token's objectKey and a slash, and
            // endpoint/bucketName/key serves the picked bytes.
            assertTrue(key.startsWith(token.get("objectKey").getAsString() + "/"));
            assertArrayEquals(photos.get(i),
                    get(token.get("endpoint").getAsString() + "/" + token.get("bucketName").getAsString() + "/" + key));
        }
    }
}
