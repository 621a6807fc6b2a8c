/*
 * Base Fragment that builds a page's frame and drives its lifecycle; subclasses supply the content
 * through abstract hooks, which are called in a fixed order. The view tree is a SwipeRefreshLayout
 * around a FrameLayout holding the content, then a full-size error page, then any extra views, so
 * later children draw on top. The first data load runs once, as soon as the page both has a view
 * and is visible. The fragment stays registered on the default EventBus from onCreate to
 * onDestroy, and its host must be an AbsFunctionActivity.
 */
package com.jalrorix.commonlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import java.util.Map;

/**
 * Base page: wraps the subclass content with pull-to-refresh and an error page, loads its data the
 * first time it is shown (doLoadData), and runs the server's action objects (handleJsonMessage).
 */
public abstract class AbsFragment extends Fragment {

    /**
     * Told when an interrupt page hides itself or changes its title.
     */
    public interface InterruptListener {
        void onHideInterrupt();

        void onTitleChanged(String title);
    }

    /**
     * Set in onAttach; the cast makes attaching to any other kind of Activity fail with
     * ClassCastException.
     */
    protected AbsFunctionActivity activity;
    protected View rootView;
    private SwipeRefreshLayout refreshLayout;
    private TextView errorPage;
    /**
     * Read by subclasses through getMode(); this class does not interpret it.
     */
    private int mode;
    /**
     * Kept so a value set before the view exists is applied when the refresh layout is built.
     */
    private boolean canPullToRefresh;
    private int delayInit;
    private boolean darkStyle;
    /**
     * Becomes true once the first load is scheduled and is never reset, so firstLoad triggers
     * doLoadData at most once.
     */
    private boolean loaded;

    /**
     * onCreateView calls the hooks in this order: createContentView, addExtraView,
     * initContentView, setContentScrollListener.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    protected abstract void initContentView();

    protected abstract void setContentScrollListener();

    protected abstract void addExtraView(LayoutInflater inflater, ViewGroup viewGroup);

    public abstract void refresh(boolean force);

    /**
     * firstLoad passes an empty top.
     */
    protected abstract void doLoadData(String top);

    public abstract void shareResult(boolean success, String platform);

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setCanPullToRefresh(boolean canPullToRefresh) {
        this.canPullToRefresh = canPullToRefresh;
        if (refreshLayout != null) {
            refreshLayout.setEnabled(canPullToRefresh);
        }
    }

    /** Delays the first load by ms milliseconds after the page is first shown. */
    public void setDelayInit(int ms) {
        this.delayInit = ms;
    }

    public void setDarkStyle(boolean dark) {
        this.darkStyle = dark;
        // Applied at once only for the page the user sees; otherwise setUserVisibleHint applies it
        // when the page becomes visible.
        if (activity != null && getUserVisibleHint()) {
            activity.setDarkStatusIcon(dark);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AbsFunctionActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here pairs with unregistering in onDestroy, so events reach the page for its
        // whole life, even while its view is destroyed.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // No @Subscribe method in this page.
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(activity);
        // rootView must be set before initContentView, which subclasses use to look up views
        // inside it.
        rootView = createContentView(inflater, frame);
        frame.addView(rootView);
        // The error page fills the frame above the content and stays hidden until showErrorPage.
        errorPage = new TextView(activity);
        errorPage.setText("网络异常，点击重试");
        errorPage.setGravity(Gravity.CENTER);
        errorPage.setBackgroundColor(0xFFF5F5F5);
        errorPage.setTextColor(0xFF666666);
        errorPage.setVisibility(View.GONE);
        errorPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorPage();
                refresh(true);
            }
        });
        frame.addView(errorPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the error page, so extra views draw above both it and the content.
        addExtraView(inflater, frame);
        refreshLayout = new SwipeRefreshLayout(activity);
        refreshLayout.addView(frame);
        refreshLayout.setEnabled(canPullToRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        initContentView();
        setContentScrollListener();
        return refreshLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Handles a page that is already visible when its view is created; a page in a pager that
        // becomes visible later loads from setUserVisibleHint.
        if (getUserVisibleHint()) {
            firstLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onAttach or before the view exists, hence the null checks. In
        // that case the load waits for onViewCreated.
        if (isVisibleToUser && activity != null) {
            activity.setDarkStatusIcon(darkStyle);
            if (rootView != null) {
                firstLoad();
            }
        }
    }

    private void firstLoad() {
        if (loaded) {
            return;
        }
        loaded = true;
        // The delay is setDelayInit's value, 0 by default. isAdded drops the load if the page was
        // removed in the meantime. Both callers make sure rootView exists, which postDelayed
        // needs.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    doLoadData("");
                }
            }
        }, delayInit);
    }

    public void hideRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    public void showErrorPage() {
        if (errorPage != null) {
            errorPage.setVisibility(View.VISIBLE);
        }
    }

    public void hideErrorPage() {
        if (errorPage != null) {
            errorPage.setVisibility(View.GONE);
        }
    }

    /**
     * Runs an action object from the server: {"command":"open_web","url":…} opens the page with the
     * session cookie; {"command":"open_route","url":"/group/path","maps":{…}} opens that screen with
     * the map as extras (an array as a string array); anything else shows its "message".
     */
    public void handleJsonMessage(String actionJson) {
        // Any JSON value is accepted; a non-object becomes an empty object, which falls to the
        // message branch and shows the default text.
        JsonElement parsed = new JsonParser().parse(actionJson);
        JsonObject action = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        String command = text(action, "command");
        String url = text(action, "url");
        // The cookie is synced before opening, so the web page loads with the user's session.
        if ("open_web".equals(command) && url != null) {
            NetworkUtil.syncCookie(activity, url);
            WebViewUtil.openView(url);
        } else if ("open_route".equals(command) && url != null) {
            // url is an ARouter path such as /group/path, and every maps entry becomes an extra
            // before navigating.
            Postcard postcard = ARouter.getInstance().build(url);
            JsonElement maps = action.get("maps");
            if (maps != null && maps.isJsonObject()) {
                for (Map.Entry<String, JsonElement> extra : maps.getAsJsonObject().entrySet()) {
                    putExtra(postcard, extra.getKey(), extra.getValue());
                }
            }
            postcard.navigation(activity);
        } else {
            String message = text(action, "message");
            // Without a message, a fixed default text is shown.
            activity.toast(message != null ? message : "暂不支持该操作");
        }
    }

    private static void putExtra(Postcard postcard, String key, JsonElement value) {
        // Arrays become a string array through Gson, and JSON objects go as their JSON text.
        if (value.isJsonArray()) {
            postcard.getExtras().putStringArray(key, new Gson().fromJson(value, String[].class));
            return;
        }
        if (!value.isJsonPrimitive()) {
            postcard.withString(key, value.toString());
            return;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            postcard.withBoolean(key, primitive.getAsBoolean());
        } else if (primitive.isNumber()) {
            // Numbers that fit in an int go as int and larger ones as long; for example, 7 gives
            // withInt(7) and 3000000000 gives withLong.
            long number = primitive.getAsLong();
            if (number == (int) number) {
                postcard.withInt(key, (int) number);
            } else {
                postcard.withLong(key, number);
            }
        } else {
            postcard.withString(key, primitive.getAsString());
        }
    }

    /**
     * Returns null for a missing or JSON-null key, so callers can test with != null.
     */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
