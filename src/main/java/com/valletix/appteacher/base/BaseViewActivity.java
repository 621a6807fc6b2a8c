/*
 * Builds a shared screen frame for activities that also extend SimpleWebViewActivity, covering
 * status bar colour, title, pull-to-refresh, error page, loading view and a wait dialog. onCreate
 * follows a fixed order: colour the status bar, set the layout, bind views and listeners, add the
 * subclass view, then call initViews, initData and loadData. Network replies arrive in onResponse,
 * which finishes the refresh, hides the error page and routes by status and tag to onDataLoaded,
 * the login screen, a fail message or the error page. Pull-to-refresh calls onPullRefresh, and the
 * error button calls loadData again.
 */
package com.valletix.appteacher.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.activity.MultiLoginActivity;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.valletix.appteacher.web.SimpleWebViewActivity;
import com.valletix.appteacher.widgets.CTitleView;
import com.jalrorix.util.Utils;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.NiceDialog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Base activity: inflates a shared layout with title, pull-to-refresh, error page and loading
 * view, then adds the subclass view from getContentLayoutId().
 */
public abstract class BaseViewActivity extends SimpleWebViewActivity implements ResponseDispatcher.ResponseCallback {

    /**
     * Read once in onCreate, so a subclass has to set it before super.onCreate runs, for example
     * in a field initializer.
     */
    protected boolean darkStatusIcon = true;
    private SmartRefreshLayout refreshLayout;
    private CTitleView titleView;
    private ViewGroup errorLayout;
    private View loadingView;
    private View extraView;
    private TextView errorButton;
    /**
     * Created lazily by the first showWaitDialog call and never set back to null.
     */
    private BaseNiceDialog loadingDialog;
    /**
     * Created only from KitKat up to, but not including, Lollipop; it stays null on other
     * versions.
     */
    private SystemBarTintManager statusBarManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KitKat cannot colour the status bar directly, so it makes the bar translucent and tints
        // it through SystemBarTintManager; Lollipop and later set the colour on the window; below
        // KitKat nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusBarManager = new SystemBarTintManager(this);
            statusBarManager.setStatusBarTintColor(statusbarColor);
            statusBarManager.setStatusBarTintEnabled(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(statusbarColor);
        }

        setDarkStatusIcon(darkStatusIcon);
        // Every findViewById below depends on this layout, so it has to come before them.
        setContentView(R.layout.activity_base_view);
        Log.i("activity_create", getLocalClassName());
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        titleView = findViewById(R.id.title_view);
        errorLayout = findViewById(R.id.error_layout);
        loadingView = findViewById(R.id.loading_anim);
        errorButton = findViewById(R.id.error_btn);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                onPullRefresh();
            }
        });
        // A getContentLayoutId() of 0 means no extra view; extraView stays null and onResponse would then
        // throw on a non-manual success.
        if (getContentLayoutId() != 0) {
            // The view is inflated without a parent, then inserted at index 1 of contentLayout
            // below the title; layoutUnderStatusBar later removes that BELOW rule.
            extraView = LayoutInflater.from(this).inflate(getContentLayoutId(), null, false);
            RelativeLayout.LayoutParams flagParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            flagParams.addRule(RelativeLayout.BELOW, R.id.title_view);
            ((RelativeLayout) findViewById(R.id.contentLayout)).addView(extraView, 1, flagParams);
        }
        // Subclass hooks run only after every view is bound, and loadData comes last, so replies
        // can rely on whatever initViews and initData set up.
        initViews();
        initData();
        loadData();
    }

    protected void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnableRefresh(true);
    }

    /**
     * Called at the end of onCreate and again each time the error button is clicked.
     */
    protected abstract void loadData();

    protected abstract int getContentLayoutId();

    protected abstract void initViews();

    protected abstract void initData();

    /**
     * Reads titleView and the extra view's layout params, so it can only run after onCreate has
     * built the views.
     */
    protected void layoutUnderStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Draws content under a transparent status bar; removing BELOW then lets the extra
            // view start at the top of the screen. Requires getContentLayoutId() to be non-zero.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        titleView.adjustStatusBar();
        RelativeLayout.LayoutParams flagParams = (RelativeLayout.LayoutParams) getExtraView().getLayoutParams();
        flagParams.removeRule(RelativeLayout.BELOW);
    }

    @Override
    public void onResponse(String key, Object data, int status, String tag) {
        // Ends any running pull-refresh animation, whatever the status.
        refreshLayout.finishRefresh();
        hideErrorPage();
        if (status == 0) {
            // For status 0 the data must be a ResponseWrapper, or this cast throws
            // ClassCastException.
            ResponseWrapper response = (ResponseWrapper) data;
            if (TextUtils.equals(tag, "manual")) { //不判断返回码
                onDataLoaded(key, response, tag);
            } else {
                // A FAIL retcode on a non-manual reply never reaches onDataLoaded and leaves
                // extraView's visibility unchanged.
                if (TextUtils.equals(response.retcode, "FAIL")) {
                    if (TextUtils.equals("未登录", response.description)) {
                        // A description matching the fixed text opens MultiLoginActivity; any
                        // other failure text goes to showFailMessage.
                        startActivity(new Intent(this, MultiLoginActivity.class));
                    } else {
                        showFailMessage(response.description);
                    }
                } else {
                    // Only a non-manual success makes the subclass view visible; manual successes
                    // leave its visibility as it was.
                    extraView.setVisibility(View.VISIBLE);
                    onDataLoaded(key, response, tag);
                }
            }
        } else if (status == 2) {
            // Status 2 on a non-manual request does nothing beyond finishing the refresh and
            // hiding the error page.
            if (TextUtils.equals(tag, "manual")) {
                dismissWaitDialog();
            }
        } else {
            if (TextUtils.equals(tag, "manual")) {
                // A manual request that fails shows a fixed toast and closes the wait dialog
                // instead of showing the error page.
                Utils.toast(this, "网络不可用");
                dismissWaitDialog();
            } else {
                // A non-manual failure shows the error page; the error button calls loadData().
                showErrorPage();
            }
        }
    }

    /**
     * Empty hook that receives each successful reply; mode is the request tag passed to
     * onResponse.
     */
    public void onDataLoaded(String key, ResponseWrapper obj, String mode) {
        //do nothing
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called by the pull-to-refresh listener; the refresh indicator is finished only in
     * onResponse.
     */
    protected void onPullRefresh() {

    }

    public void showLoading() {
        // Hides the error page first so the error page and the loading view are not shown
        // together.
        errorLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    protected void showErrorPage() {
        errorLayout.setVisibility(View.VISIBLE);
    }

    protected void hideErrorPage() {
        errorLayout.setVisibility(View.GONE);
    }

    protected CTitleView getTitleView() {
        return titleView;
    }

    public View getExtraView() {
        return extraView;
    }

    @Override
    public Activity getCallbackActivity() {
        // The callback activity is this instance itself.
        return this;
    }

    protected void showFailMessage(String msg) {
        Utils.toast(this, msg);
    }

    protected void showWaitDialog(String txt) {
        // An empty or null txt leaves the current wait text as it is.
        if (!TextUtils.isEmpty(txt)) {
            ((TextView) findViewById(R.id.tv_wait_txt)).setText(txt);
        }
        // The dialog is built once at 80 by 80, cannot be cancelled by tapping outside, has no
        // background dim and is shown through the support fragment manager.
        if (loadingDialog == null) {
            loadingDialog = NiceDialog.init()
                    .setLayoutId(R.layout.loading_layout)
                    .setWidth(80)
                    .setHeight(80)
                    .setOutCancel(false)
                    .setDimAmount(0.0f)
                    .show(getSupportFragmentManager());
        }
    }

    protected void showDefaultWaitDialog() {
        // Passes an empty string, so the wait text is not changed.
        showWaitDialog("");
    }

    protected void dismissWaitDialog() {
        // loadingDialog is kept after dismiss, so a later showWaitDialog will not show it again.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

}
