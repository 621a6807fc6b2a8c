/*
 * Shows the teacher account page. It requests the account menu, copies the returned profile fields
 * into preferences and builds the menu list from the response sections. A load starts on first
 * load, on refresh, when the page becomes visible and on each SessionState event. Every path ends
 * in bindAccountInfo, and a failed or empty response is bound as a blank AccountMenu. When the
 * menu enables it, a tap on the scanner icon starts the activity's scanner. handleScanResult then
 * sends the code to a login token call, the web view, a confirmation before an outside app opens
 * it, or the server's scan page.
 */
package com.valletix.appteacher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.AccountAdapter;
import com.valletix.appteacher.base.BaseTeacherFragment;
import com.valletix.appteacher.listener.OnItemLongClickListener;
import com.valletix.appteacher.model.AccountMenu;
import com.valletix.appteacher.model.ResponseWrapper;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.router.WebNavigator;
import com.valletix.appteacher.session.SessionState;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.tools.HttpUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.util.FormatVerify;
import com.jalrorix.util.Logger;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Account page: loads the menu, stores the profile in preferences, and handles codes scanned
 * after a tap on the scanner icon.
 */
public class AccountFragment extends BaseTeacherFragment {

    private RecyclerView recyclerView;
    private TextView tipsText;
    private AccountAdapter menuAdapter;
    private TextView versionText;
    /**
     * String form of the profile action from the last bound response; a later response without one
     * leaves it unchanged.
     */
    private String profileAction;
    /**
     * Default logout address, replaced by logout_url whenever a response carries a non-empty one.
     */
    private String logoutUrl = Utils.getBaseHttpsUrl(getActivity()) + "/auth/logout/";
    private String protocolUrl = Utils.getBaseHttpsUrl(getActivity()) + "/app/protocol/v3";
    private View rootView;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        return rootView;
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        initViews();
    }

    private void initViews() {
        recyclerView = rootView.findViewById(R.id.recycler);
        tipsText = rootView.findViewById(R.id.tips_text);
        versionText = rootView.findViewById(R.id.version);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        versionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebNavigator.openWebPage(activity, protocolUrl);
            }
        });

        // The label joins the version string resource, filled with a fixed version value, and a
        // privacy-policy suffix. That is why tapping it opens protocolUrl.
        String text = getString(R.string.current_version, "2.1") + " 隐私政策";
        versionText.setText(text);
    }

    @Override
    protected void doLoadData(String action) {
        // The action argument is ignored; every load requests the account menu with the same fixed
        // key.
        AccountMenu.request(this, "account");
    }

    @Override
    public void refresh(boolean showLoadding) {
        // showLoadding is ignored; a refresh sends the same request as a normal load.
        AccountMenu.request(this, "account");
    }

    @Override
    protected void onDataLoaded(String action, ResponseWrapper response, String mode) {
        // Every branch calls bindAccountInfo, so the view is always rebuilt. A FAIL retcode, a
        // response for another action, or null data each bind a freshly created AccountMenu.
        if (TextUtils.equals(response.retcode, "FAIL")) {
            AccountMenu account = new AccountMenu();
            bindAccountInfo(account);
        } else {
            if (TextUtils.equals(RequestInfo.Account.getOperationType(), action)) {
                AccountMenu account = (AccountMenu) response.data;
                if (account != null) {
                    bindAccountInfo(account);
                } else {
                    bindAccountInfo(new AccountMenu());
                }
            } else {
                bindAccountInfo(new AccountMenu());
            }
        }
    }

    private void bindAccountInfo(AccountMenu account) {
        // Only a non-null profile_action or a non-empty logout_url replaces the stored value, so
        // earlier values survive a blank response.
        if (account.profile_action != null) {
            this.profileAction = account.profile_action.toString();
        }
        if (!TextUtils.isEmpty(account.logout_url)) { //登出操作
            logoutUrl = account.logout_url;
        }

        // The profile fields are written on every bind, so a blank menu passes its own field
        // values here too.
        PreferenceUtil.setTeacherUserAvator(getActivity(), account.head_image);
        PreferenceUtil.setTeacherUserBg(getActivity(), account.background_image);
        PreferenceUtil.setTeacherUserName(getActivity(), account.user_name);
        PreferenceUtil.setTeacherUserPart(getActivity(), account.partner_name);
        PreferenceUtil.setTeacherUserPhone(getActivity(), account.mobile_phone);

        List<AccountMenu.AccountMenuSection> sections = account.menu;
        if (sections != null) {
            if (sections.size() > 0) {
                // The response list itself gets a blank section inserted at index 0, shifting the
                // real sections down by one: for sections [A, B], the adapter gets [blank, A, B].
                sections.add(0, new AccountMenu.AccountMenuSection());//插入一个空的 position = 0 项
                tipsText.setVisibility(View.GONE);
            } else {
                // An empty list still gets one blank entry, so the adapter receives a one-element
                // list and the help tip is shown.
                sections.add(new AccountMenu.AccountMenuSection());
                tipsText.setVisibility(View.VISIBLE);
                tipsText.setText(account.help_tip);
            }
        } else {
            // With no menu at all, a fixed notice that the account has no further permission info
            // replaces the help tip, and a one-entry list is built.
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText("帐号暂无更多权限信息");
            sections = new ArrayList<>();
            sections.add(new AccountMenu.AccountMenuSection());
        }
        // A new adapter is created on each bind; the setters below run on the adapter after it is
        // attached.
        menuAdapter = new AccountAdapter(this, sections);
        recyclerView.setAdapter(menuAdapter);
        menuAdapter.setUserUrl(profileAction);
        // Any non-zero enable_scan_QRCode shows the scanner icon; zero hides it.
        if (account.enable_scan_QRCode != 0) {
            menuAdapter.setShowScanner(true);
        } else {
            menuAdapter.setShowScanner(false);
        }
        // A missing setting_action is passed as an empty string rather than null.
        menuAdapter.setSettingUrl(account.setting_action != null ? account.setting_action.toString() : "");
        //点击扫描二维码
        menuAdapter.setOnScanClickListener(new OnItemLongClickListener<AccountMenu.AccountMenuSection>() {
            @Override
            public void onItemLongClick(AccountMenu.AccountMenuSection item, int position) {
                // A tap on the scanner icon starts the scanner; results are handled only when
                // not empty.
                activity.onStartScanner(new AbsFunctionActivity.ScannerCallback() {
                    @Override
                    public void onScannerResult(final String result, String format) {
                        Logger.e("rql result = " + result + "  format = " + format);
                        if (!TextUtils.isEmpty(result)) {
                            handleScanResult(result);
                        }
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPagerRefresh(SessionState event) {
        doLoadData("");
    }

    @Override
    public Activity getCallbackActivity() {
        return getActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Each time the page becomes visible the menu is reloaded; becoming hidden does nothing.
        if (isVisibleToUser) {
            refresh(false);
        }
    }

    //处理扫描二维码结果
    private void handleScanResult(final String scanResult) {
        // Codes are checked in this order: a login code containing the _login| marker, then a URL
        // that passes FormatVerify.checkUrl, then anything else, which goes to the server's scan
        // page.
        if (scanResult.contains("_login|")) {
            if (Utils.isLogin(activity)) {
                // The code is split at the first '|': for "x_login|t1", action is "x_login" and
                // token is "t1".
                final String action = scanResult.substring(0, scanResult.indexOf("|"));
                final String token = scanResult.substring(scanResult.indexOf("|") + 1, scanResult.length());
                final String url = Utils.getBaseHttpsUrl(activity) + "/auth/token_fire?action=" + action + "&token=" + token;
                // The token request runs on an IO thread, and the parsed JSON is delivered on the
                // main thread, where the toasts are shown.
                Observable.create(new ObservableOnSubscribe<JsonElement>() {
                    @Override
                    public void subscribe(ObservableEmitter<JsonElement> e) throws Exception {
                        String response = HttpUtil.httpGet(url);
                        JsonElement jsonElement = new JsonParser().parse(response);
                        e.onNext(jsonElement);
                        e.onComplete();
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<JsonElement>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(JsonElement jsonElement) {
                                JsonObject result = jsonElement.getAsJsonObject();
                                // A non-empty description from the server is shown as is. Only
                                // when it is empty does a retcode of SUCC choose between the
                                // success and failure toasts.
                                String description = result.get("description").getAsString();
                                if (!TextUtils.isEmpty(description)) {
                                    activity.toast(description);
                                } else {
                                    if (TextUtils.equals("SUCC", result.get("retcode").getAsString())) {
                                        activity.toast("登录成功！");
                                    } else {
                                        activity.toast("登录失败！");
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } else {
                activity.toast("请先登录，再来扫描!");
            }
        } else if (FormatVerify.checkUrl(scanResult)) {
            // A host equal to the vendor domain or under it opens in the in-app web view; any
            // other URL first needs confirmation in a dialog.
            if (isVendorHost(scanResult)) {
                WebViewUtil.openView(scanResult);
            } else {
                // Tapping continue sends an ACTION_VIEW intent for the URL; cancel has no handler.
                activity.showDialog("提示", "该地址" + scanResult + "不是示例平台的地址，如果打开存在一定的风险。您确定要打开这个地址吗？", "取消", null, "继续", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri url = Uri.parse(scanResult);
                            intent.setData(url);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.toast("没有安装浏览器，无法打开这个地址");
                            LoggerUtil.e("rql 该设备没有安装浏览器，无法打开 e = " + e.toString());
                        }
                    }
                });
            }
        } else {
            // The raw scanned text becomes the qrcode query value, and the resulting page opens in
            // the web view.
            String requestUrl = Utils.getBaseUrl(activity) + "/app/appscan?qrcode=" + scanResult;

            Logger.i("rql : result = " + scanResult + "  url " + requestUrl);
            WebViewUtil.openView(requestUrl);
        }
    }

    /**
     * A URL with no host returns false. Otherwise the host passes if it equals the domain or ends
     * with a dot plus the domain, so a host such as x<domain> with no dot fails.
     */
    private static boolean isVendorHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        // Locale.US keeps lowercasing the same whatever the device language is.
        host = host.toLowerCase(Locale.US);
        return host.equals("appvendor.example") || host.endsWith(".appvendor.example");
    }
}
