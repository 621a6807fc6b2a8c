/*
 * Hosts one web page inside AbsFragment's frame and connects it to the app in both directions.
 * initContentView lays out the views from the mode flags and sets up the web view with its bridge
 * and clients. doLoadData then loads originUrl once, and later refreshes reload it. A page message
 * arrives on a WebView thread in JsBridge, moves to the main thread, is checked against the origin
 * of originUrl, and is dispatched by handleCommand to the fragment or to commonListener. Calls
 * from the app into the page go through CustomWebView.callJs and are skipped once onDestroyView
 * sets webView to null.
 */
package com.jalrorix.commonlib.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.jalrorix.commonlib.R;
import com.jalrorix.commonlib.event.CloseViewTabsEvent;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.commonlib.view.CustomWebView;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * A web page of the app: a CustomWebView loading the origin URL with the session cookie (and the
 * referer), an optional title bar, and the page's bridge to the app.
 * <p>
 * The page calls the app with {@code window.jalrorix.postMessage(JSON.stringify({command: …}))};
 * the fragment handles set_title, close_view, hide_interrupt, status_bar, screen_shot and toast
 * itself and passes set_tab_read, open_url, photo_view, video_play, show_tips, choose_image and
 * upload_image to its CommonListener. The app calls the page's functions onViewState(state),
 * showInterrupt(dataId, widthDp, heightDp), hideInterrupt(), onSearch(text) and
 * onShareResult(success, platform) when the page defines them.
 */
public class AbsWebViewFragment extends AbsFragment {
    private static final String TAG = "AbsWebViewFragment";
    /** The name the bridge has in the page (window.jalrorix). */
    public static final String JS_BRIDGE = "jalrorix";

    /** Native title bar with a back arrow and the page's title. */
    public static final int MODE_TITLE = 0x1;
    /** Part of another screen: no title bar, transparent background. */
    public static final int MODE_EMBEDDED = 0x2;
    /** Full screen without a title bar. */
    public static final int MODE_FULLSCREEN = 0x4;
    /** Under a transparent status bar, with a floating back arrow. */
    public static final int MODE_IMMERSIVE = 0x8;
    /** Pull to refresh reloads the page. */
    public static final int MODE_REFRESH = 0x100;
    /** The only page of its screen: the title bar's back arrow closes the screen. */
    public static final int MODE_SINGLE = 0x200;
    /** A search field in the title bar; its text goes to the page's onSearch. */
    public static final int MODE_SEARCH = 0x800;

    /** Told when the page has finished loading. */
    public interface PageListener {
        /**
         * Called each time the web client reports a finished page, after the progress bar and the
         * refresh spinner are hidden.
         */
        void onPageFinished();
    }

    /**
     * One shared Gson that maps commands into Cmd objects.
     */
    private static final Gson GSON = new Gson();

    private String originUrl;
    /**
     * viewName and parentViewName are never null, because the setters turn null into an empty
     * string, which is what the bridge hands to the page.
     */
    private String viewName = "";
    private String parentViewName = "";
    private String referer;
    private boolean needCapture;
    private boolean darkStatusBar;
    /**
     * Records whether the page has sent status_bar; until it does, the icon style comes from the
     * mode flags.
     */
    private boolean darkStatusBarSet;
    /**
     * Set by the first doLoadData; refresh uses it to choose between a first load and a reload.
     */
    private boolean loadedOnce;
    private PageListener pageListener;
    private InterruptListener interruptListener;
    /**
     * Never null: it starts as a SimpleCommonListener, and setCommonListener replaces null with a
     * new one.
     */
    private CommonListener commonListener = new SimpleCommonListener();
    /**
     * Moves bridge calls, which arrive on a WebView thread, to the main thread, where views may be
     * touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CustomWebView webView;
    private View titleBar;
    private TextView titleView;
    private EditText searchView;
    private View floatBack;
    private ProgressBar progressBar;

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName == null ? "" : viewName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setParentViewName(String parentViewName) {
        this.parentViewName = parentViewName == null ? "" : parentViewName;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    /** Lets the page ask for a picture of itself (screen_shot). */
    public void setNeedCapture(boolean needCapture) {
        this.needCapture = needCapture;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setInterruptListener(InterruptListener interruptListener) {
        this.interruptListener = interruptListener;
    }

    public void setCommonListener(CommonListener commonListener) {
        this.commonListener = commonListener == null ? new SimpleCommonListener() : commonListener;
    }

    public CustomWebView getWebView() {
        return webView;
    }

    /**
     * Mode flags are bits tested against getMode(); for example, mode 0x101 (MODE_TITLE |
     * MODE_REFRESH) has exactly those two.
     */
    private boolean has(int flag) {
        return (getMode() & flag) != 0;
    }

    /**
     * Dark status bar icons suit the white title bar; full-screen pages get light ones unless the
     * page asked otherwise (status_bar).
     */
    public boolean shouldDisplayDarkStatusBar() {
        // A status_bar command from the page overrides the mode-based choice for the rest of the
        // fragment's life.
        if (darkStatusBarSet) {
            return darkStatusBar;
        }
        // For example, MODE_TITLE alone gives dark icons, while MODE_TITLE | MODE_IMMERSIVE gives
        // light ones.
        return has(MODE_TITLE) && !has(MODE_FULLSCREEN) && !has(MODE_IMMERSIVE);
    }

    /** Tells the page that its screen went to the background ("pause") or came back ("resume"). */
    public void postViewState(String state) {
        if (webView == null) {
            return;
        }
        // Only "pause" and "resume" change the web view itself, but every state, these or others,
        // is still passed to the page.
        if ("pause".equals(state)) {
            webView.onPause();
        } else if ("resume".equals(state)) {
            webView.onResume();
        }
        webView.callJs("onViewState", state);
    }

    /** Shows the page's interrupt dataId in a frame of sizeDp {width, height}. */
    public void notifyInterrupt(int dataId, int[] sizeDp) {
        if (webView != null) {
            // sizeDp must hold at least two values: the width at index 0 and the height at index
            // 1.
            webView.callJs("showInterrupt", dataId, sizeDp[0], sizeDp[1]);
        }
    }

    public void notifyInterruptHide() {
        if (webView != null) {
            webView.callJs("hideInterrupt");
        }
    }

    /** Goes back in the page's history; false when there is none. */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.web_fragment_page, container, false);
    }

    @Override
    protected void initContentView() {
        webView = rootView.findViewById(R.id.web_view);
        titleBar = rootView.findViewById(R.id.web_title_bar);
        titleView = rootView.findViewById(R.id.web_title);
        searchView = rootView.findViewById(R.id.web_search);
        floatBack = rootView.findViewById(R.id.web_float_back);
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // goBack() is evaluated first, so the page steps back in its history whenever it
                // can. The screen's back then runs when it could not, and always with MODE_SINGLE.
                if (!goBack() || has(MODE_SINGLE)) {
                    activity.onBackPressed();
                }
            }
        };
        rootView.findViewById(R.id.web_back).setOnClickListener(back);
        floatBack.setOnClickListener(back);
        // The title bar needs MODE_TITLE without MODE_FULLSCREEN or MODE_EMBEDDED, and the
        // floating arrow shows only for immersive pages without the title bar, so at most one back
        // control is visible.
        boolean title = has(MODE_TITLE) && !has(MODE_FULLSCREEN) && !has(MODE_EMBEDDED);
        titleBar.setVisibility(title ? View.VISIBLE : View.GONE);
        floatBack.setVisibility(has(MODE_IMMERSIVE) && !title ? View.VISIBLE : View.GONE);
        searchView.setVisibility(has(MODE_SEARCH) ? View.VISIBLE : View.GONE);
        // MODE_SEARCH swaps the title text for the search field.
        titleView.setVisibility(has(MODE_SEARCH) ? View.GONE : View.VISIBLE);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Search and Done keys both send the field's text to the page's onSearch;
                // other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    webView.callJs("onSearch", v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        if (has(MODE_EMBEDDED)) {
            // A transparent background lets the host screen show through an embedded page.
            webView.setBackgroundColor(0);
        }
        // This sets the initial value; on API 23 and later, setContentScrollListener narrows it to
        // the top of the page.
        setCanPullToRefresh(has(MODE_REFRESH));
        // Exposes JsBridge to page scripts as window.jalrorix; onDestroyView removes it again.
        webView.addJavascriptInterface(new JsBridge(), JS_BRIDGE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // progressBar comes from addExtraView, which onCreateView runs before
                // initContentView, so it exists here.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                hideRefresh();
                // Keeps the title from onReceivedTitle unless a non-empty one arrives here that
                // does not appear in the URL, which skips a title that is only the page's address.
                if (!TextUtils.isEmpty(view.getTitle()) && !url.contains(view.getTitle())) {
                    titleView.setText(view.getTitle());
                }
                if (pageListener != null) {
                    pageListener.onPageFinished();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself shows the error page; failed images or scripts
                // are ignored.
                if (request.isForMainFrame()) {
                    Logger.e(TAG, "load " + request.getUrl() + ": " + error.getDescription());
                    hideRefresh();
                    showErrorPage();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
            }
        });
    }

    @Override
    protected void setContentScrollListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Pull to refresh only starts at the top of the page.
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                    // Enabled only at scroll position 0, so pulling down inside a scrolled page
                    // scrolls the page instead of refreshing.
                    setCanPullToRefresh(has(MODE_REFRESH) && y == 0);
                }
            });
        }
    }

    @Override
    protected void addExtraView(LayoutInflater inflater, ViewGroup viewGroup) {
        // A thin horizontal bar across the top of the page, 3 dp high (for example, 6 px at
        // density 2.0), with max 100 to match WebChromeClient's progress values.
        progressBar = new ProgressBar(inflater.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (3 * inflater.getContext().getResources().getDisplayMetrics().density));
        viewGroup.addView(progressBar, params);
    }

    @Override
    public void refresh(boolean force) {
        if (webView == null) {
            return;
        }
        // A soft refresh of a loaded page only stops the spinner; a forced one reloads, and a page
        // never loaded gets its first load.
        if (loadedOnce && !force) {
            hideRefresh();
            return;
        }
        if (loadedOnce) {
            webView.reload();
        } else {
            doLoadData("");
        }
    }

    /** Loads the origin URL after copying the session cookie into the web view's cookie store. */
    @Override
    protected void doLoadData(String top) {
        // With no URL or no web view, the error page shows; tapping it calls refresh(true), which
        // tries again.
        if (TextUtils.isEmpty(originUrl) || webView == null) {
            showErrorPage();
            return;
        }
        // Set before loading, so a later forced refresh reloads the current page instead of
        // calling doLoadData again.
        loadedOnce = true;
        hideErrorPage();
        NetworkUtil.syncCookie(activity, originUrl);
        Map<String, String> headers = new HashMap<>();
        // An empty or null referer sends no Referer header.
        if (!TextUtils.isEmpty(referer)) {
            headers.put("Referer", referer);
        }
        webView.loadUrl(originUrl, headers);
    }

    @Override
    public void shareResult(boolean success, String platform) {
        if (webView != null) {
            webView.callJs("onShareResult", success, platform);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The bridge is removed and the view detached from its parent before destroy().
            // Setting webView to null then makes every later call from the app into the page do
            // nothing.
            webView.removeJavascriptInterface(JS_BRIDGE);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /** Runs a command the page sent; called on the main thread. */
    void handleCommand(String json) {
        // Parsing takes two steps: the text must be a JSON object, then Gson maps it into Cmd.
        // data keeps the raw object for listeners that read extra keys.
        JsonObject data;
        Cmd cmd;
        try {
            JsonElement parsed = new JsonParser().parse(json);
            if (!parsed.isJsonObject()) {
                return;
            }
            data = parsed.getAsJsonObject();
            cmd = GSON.fromJson(data, Cmd.class);
        } catch (JsonSyntaxException | IllegalStateException e) {
            Logger.e(TAG, e, "bad command " + json);
            return;
        }
        // A message arriving after the fragment has left its activity is ignored, since the
        // activity and views may be gone.
        if (cmd.command == null || !isAdded()) {
            return;
        }
        switch (cmd.command) {
            case "set_title":
                titleView.setText(cmd.title);
                if (interruptListener != null) {
                    interruptListener.onTitleChanged(cmd.title);
                }
                break;
            case "close_view": {
                // view_name wins over viewname; with neither, or an empty one, the page closes its
                // own view name.
                String name = cmd.view_name != null ? cmd.view_name : cmd.viewname;
                EventBus.getDefault().post(new CloseViewTabsEvent(TextUtils.isEmpty(name) ? viewName : name));
                break;
            }
            case "hide_interrupt":
                if (interruptListener != null) {
                    interruptListener.onHideInterrupt();
                }
                break;
            case "status_bar":
                darkStatusBar = cmd.dark;
                darkStatusBarSet = true;
                // Applied now only when this page is visible; otherwise it is only recorded for
                // shouldDisplayDarkStatusBar.
                if (getUserVisibleHint()) {
                    activity.setDarkStatusIcon(cmd.dark);
                }
                break;
            case "screen_shot":
                // Without setNeedCapture(true), the page is answered at once with
                // onScreenShot(false).
                if (needCapture) {
                    commonListener.onScreenShot(webView, data);
                } else {
                    webView.callJs("onScreenShot", false);
                }
                break;
            case "toast":
                activity.toast(cmd.message);
                break;
            case "set_tab_read":
                commonListener.onSetTabRead(data);
                break;
            case "open_url":
                commonListener.onOpenUrl(cmd.url);
                break;
            case "photo_view":
                commonListener.onPhotoView(cmd);
                break;
            case "video_play":
                commonListener.onVideoPlay(this, data);
                break;
            case "show_tips":
                commonListener.showTips(this, data);
                break;
            case "choose_image":
                commonListener.onChooseImage(this, cmd);
                break;
            case "upload_image":
                commonListener.onUploadImage(this, cmd);
                break;
            default:
                // Unknown commands are only logged.
                Logger.w(TAG, "unknown command " + cmd.command);
                break;
        }
    }

    /** Whether the page now shown has the origin of originUrl (scheme, host and port). */
    private boolean isOriginPage() {
        // Any missing URL counts as not the origin, so commands are dropped before a page has
        // loaded.
        if (webView == null || webView.getUrl() == null || originUrl == null) {
            return false;
        }
        Uri page = Uri.parse(webView.getUrl());
        Uri origin = Uri.parse(originUrl);
        // Scheme and host compare case-insensitively and the port exactly. A URL without a port
        // parses to port -1, so an explicit default port and an omitted one count as different.
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(origin.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())
                && page.getPort() == origin.getPort();
    }

    /** The object the page sees as window.jalrorix; its calls come on a WebView thread. */
    public class JsBridge {
        @JavascriptInterface
        public void postMessage(final String json) {
            // JavascriptInterface calls run on a WebView thread, so the work is posted to the main
            // thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The origin is checked when the message runs, so a message from a page on
                    // another origin that the view has navigated to is dropped.
                    if (isOriginPage()) {
                        handleCommand(json);
                    }
                }
            });
        }

        /** The view name of this page, so the page can address itself. */
        @JavascriptInterface
        public String getViewName() {
            return viewName;
        }

        /** The view name of the page that opened this one ("" when none), e.g. to close it. */
        @JavascriptInterface
        public String getParentViewName() {
            return parentViewName;
        }
    }
}
