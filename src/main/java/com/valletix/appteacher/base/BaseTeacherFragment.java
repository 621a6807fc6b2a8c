/*
 * Gives fragments a common base on top of AbsFragment and handles network replies through
 * ResponseDispatcher.ResponseCallback. onResponse first hides the pull-refresh and the error page,
 * then routes by status. Status 0 sends the ResponseWrapper to onDataLoaded, or, for a FAIL
 * retcode on a non-manual request, opens MultiLoginActivity or shows a toast. Other statuses close
 * the host activity's wait dialog for manual requests or show the error page. doLoadData forwards
 * to refresh(false), and several AbsFragment hooks have empty bodies here.
 */
package com.valletix.appteacher.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.valletix.appteacher.R;
import com.valletix.appteacher.activity.MultiLoginActivity;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.network.ResponseDispatcher;
import com.jalrorix.commonlib.fragment.AbsFragment;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Utils;

public abstract class BaseTeacherFragment extends AbsFragment implements ResponseDispatcher.ResponseCallback {

    @Override
    public Activity getCallbackActivity() {
        return null;
    }

    @Override
    public void shareResult(boolean success, String platform) {

    }

    @Override
    protected void initContentView() {

    }

    @Override
    protected void setContentScrollListener() {

    }

    @Override
    protected void addExtraView(LayoutInflater inflater, ViewGroup viewGroup) {

    }

    @Override
    public void refresh(boolean force) {
    }

    /**
     * Empty hook called from onResponse; mode is the request tag, so a value of "manual" means the
     * retcode was not checked first.
     */
    protected void onDataLoaded(String key, ResponseWrapper data, String mode) {

    }

    /**
     * status 0 carries a ResponseWrapper; 2 and any other value are non-success paths. "manual"
     * in tag marks a user-triggered request.
     */
    @Override
    public void onResponse(String key, Object data, int status, String tag) {
        hideRefresh();//请求后隐藏下拉刷新
        hideErrorPage();//请求后隐藏错误页面
        if (status == 0) {
            // For status 0 the data must be a ResponseWrapper, or this cast throws
            // ClassCastException.
            ResponseWrapper response = (ResponseWrapper) data;
            if (TextUtils.equals(tag, "manual")) { //不判断返回码
                onDataLoaded(key, response, tag);
            } else {
                // TextUtils.equals is null-safe, so a null retcode is not FAIL and goes to
                // onDataLoaded.
                if (TextUtils.equals(response.retcode, "FAIL")) {
                    if (TextUtils.equals("未登录", response.description)) {
                        // A description matching the fixed text opens MultiLoginActivity, using
                        // the fragment's activity field as the Intent context.
                        startActivity(new Intent(activity, MultiLoginActivity.class));
                    } else {
                        showToast(response.description);
                    }
                } else {
                    onDataLoaded(key, response, tag);
                }
            }
        } else if (status == 2) {
            // Casts getCallbackActivity() to BaseViewActivity; this class returns null from getCallbackActivity,
            // so a subclass must override it before manual requests reach here.
            if (TextUtils.equals(tag, "manual")) {
                ((BaseViewActivity) getCallbackActivity()).dismissWaitDialog();
            }
        } else {
            if (TextUtils.equals(tag, "manual")) {
                ((BaseViewActivity) getCallbackActivity()).dismissWaitDialog();//关闭正在加载的弹出框 （手动刷新才需要关闭）
            } else {
                // Only a non-manual reply with a status other than 0 or 2 shows the error page.
                showErrorPage();
            }
        }
    }

    @Override
    protected void doLoadData(String top) {
        // The top argument is ignored; every load becomes a non-forced refresh.
        refresh(false);
    }

    public void loadDefaultImage(ImageView imageView, String url) {
        // One drawable is passed to GlideUtil in both image slots before the flag, together with
        // center-crop mode.
        Drawable placeHolder = getResources().getDrawable(R.drawable.default_img_bg);
        GlideUtil.loadImage(activity, url, placeHolder, placeHolder, false, GlideUtil.MODE_CENTER_CROP, imageView);
    }

    protected void setStatusBarHeight(View statusBar) { //状态栏高度
        // Below KitKat the view keeps its layout height; from KitKat on it takes the status bar
        // height and is laid out again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBar.getLayoutParams().height = Utils.getStatusBarHeight(activity);
            statusBar.requestLayout();
        }
    }

    protected void showToast(String toast) {
        // Builds the toast from the activity field, so the fragment needs an activity when this is
        // called.
        Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
    }
}
