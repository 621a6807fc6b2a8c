/*
 * Runs the teacher app's account screens end to end in Robolectric, against the HTTP backend that
 * BackendRule provides. Most tests begin with openAccount, which logs in, builds MainActivity,
 * switches to the account tab and waits for the asynchronous menu and header image, leaving the
 * activity in main for later clicks. Menu rows are found by their visible text and clicked through
 * tapItem. Started screens are checked through the shadows' queues of started intents and, when
 * needed, built from those intents. The last test feeds WeChat SDK responses into WXEntryActivity
 * and collects the local broadcasts it sends.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.find;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.util.PreferenceUtil;
import com.valletix.appteacher.activity.MainActivity;
import com.valletix.appteacher.activity.MessageListActivity;
import com.valletix.appteacher.activity.ScanConfirmationActivity;
import com.valletix.appteacher.fragment.AccountFragment;
import com.valletix.appteacher.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import com.valletix.appteacher.web.BaseWebViewActivity;
import org.robolectric.RuntimeEnvironment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.device.CameraStandIn;

/**
 * The account page (我的) of the home screen: profile and menu from account/menu, the menu's
 * server-defined actions, the QR scanner and the privacy link; the message list it opens.
 * Web pages open through the route /jalrorix/openBaseWebView, after the session cookie is handed to
 * the web view's CookieManager for the page's URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AccountTest {

    /**
     * JUnit creates one test object per test method, so each test gets its own rule instance.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Set by openAccount; a test that does not call it leaves main null.
     */
    private MainActivity main;

    /** Logs in over HTTP, opens the home screen on its 我的 tab and waits for the menu. */
    private RecyclerView openAccount() throws IOException {
        // Login happens before the activity is built, so the home screen's first requests already
        // carry the session.
        backend.login();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.rl_2).performClick();
        AccountFragment account = null;
        // Keeps the last AccountFragment among the attached fragments; if the tab click attached
        // none, account stays null and the next line fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) {
                account = (AccountFragment) f;
            }
        }
        RecyclerView menu = account.getView().findViewById(R.id.recycler);
        // Waits for more than one row and for the 消息中心 entry, so the whole menu reply has been
        // bound, not just the header.
        waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 1
                && find(menu, "消息中心") != null);
        // the header's background image has arrived (the stand-in draws it)
        waitFor(() -> ((ImageView) menu.findViewById(R.id.background)).getDrawable() != null);
        return menu;
    }

    /** Taps the menu row whose title is name. */
    private static void tapItem(RecyclerView menu, String name) {
        View row = find(menu, name);
        // Climbs from the matched text view up to a direct child of a nested RecyclerView,
        // skipping the menu's own list, so the click lands on a row of an inner list. The name
        // must be present, otherwise row is null.
        while (!(row.getParent() instanceof RecyclerView) || row.getParent() == menu) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void accountPageShowsProfileAndMenuAndReloadsWhenShown() throws IOException {
        RecyclerView menu = openAccount();
        // The header values come from the backend's account reply; the phone number is checked in
        // its masked form.
        assertEquals("王老师", text(menu, R.id.user_name));
        assertEquals("启明教育", text(menu, R.id.user_part));
        assertEquals("138****8000", text(menu, R.id.user_phone));
        // This counts the adapter rows of the outer list, not menu entries; the entries checked
        // below can sit inside nested lists.
        assertEquals(3, menu.getAdapter().getItemCount());
        assertNotNull(find(menu, "教学管理"));
        assertNotNull(find(menu, "我的助教"));
        assertNotNull(find(menu, "服务与帮助"));

        // Blanking the stored name and then switching to another tab and back shows, once the name
        // returns, that showing the page again fetched and stored the profile again.
        PreferenceUtil.setTeacherUserName(context(), "");
        main.findViewById(R.id.rl_0).performClick();
        main.findViewById(R.id.rl_2).performClick();
        waitFor(() -> "王老师".equals(PreferenceUtil.getTeacherUserName(context())));
    }

    @Test
    public void menuActionsOpenPagesOrTellNoPermission() throws IOException {
        RecyclerView menu = openAccount();
        CookieManager cookies = CookieManager.getInstance();
        // There is no cookie for the page's URL before the tap, so the tap itself must hand over
        // the session cookie.
        assertNull(cookies.getCookie(backend.server.url() + "/app/user/1/"));
        tapItem(menu, "我的助教");
        // Checked right after the click without waiting, so the cookie is set before navigation
        // begins.
        assertTrue(cookies.getCookie(backend.server.url() + "/app/user/1/").contains("sessionid="));
        // The web container starts asynchronously, so the test waits until an intent is queued.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").contains("/app/user/"));

        tapItem(menu, "教学数据");
        // A row the user may not open shows only a toast and starts nothing.
        assertEquals("对不起，您没有权限", ShadowToast.getTextOfLatestToast());

        menu.findViewById(R.id.setting).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(BaseWebViewActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuActionWithTabsOpensTabbedWebContainer() throws IOException {
        RecyclerView menu = openAccount();
        tapItem(menu, "通知与作业");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Building the container from the captured intent lets the test check how the tab extras
        // are shown.
        BaseWebViewActivity web = Robolectric.buildActivity(BaseWebViewActivity.class, page).setup().visible().get();
        View tabs = web.findViewById(R.id.segment_control);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertNotNull(find(tabs, "通知"));
        assertNotNull(find(tabs, "作业"));
        // The first tab's page becomes the current web fragment, with the view name notice.
        waitFor(() -> web.getWebFragment() != null && "notice".equals(web.getWebFragment().getViewName()));
    }

    @Test
    public void scannedCodesLogInOrOpenPages() throws Exception {
        RecyclerView menu = openAccount();
        // The camera returns a login code that the backend issued for this test.
        CameraStandIn.show(backend.scanCode("web_login", "web_login|"));
        menu.findViewById(R.id.scaner).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("扫码登录成功"));
        // the token is spent on the server
        ShadowToast.reset();
        // The camera still returns the same code, so this second scan must be rejected.
        menu.findViewById(R.id.scaner).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("二维码已失效，请刷新后重新扫描", ShadowToast.getTextOfLatestToast());

        CameraStandIn.show(BackendRule.qr("http://other.example/page"));
        menu.findViewById(R.id.scaner).performClick();
        // a foreign URL asks first ("继续" is the right button), then opens the browser
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("继续", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The browser is started from the main activity, so the activity's shadow is checked here
        // rather than the application's.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page", browser.getDataString());
    }

    @Test
    public void privacyLinkOpensProtocolPage() throws IOException {
        RecyclerView menu = openAccount();
        String protocol = backend.server.url() + "/app/protocol/v3";
        assertNull(CookieManager.getInstance().getCookie(protocol));
        // The version link belongs to the activity, not to the menu list, and the cookie for the
        // protocol page must exist as soon as the click returns.
        main.findViewById(R.id.version).performClick();
        assertTrue(CookieManager.getInstance().getCookie(protocol).contains("sessionid="));
    }

    @Test
    public void messageListOpensFromMenuAndItsRowsOpenScanConfirmation() throws IOException {
        RecyclerView menu = openAccount();
        tapItem(menu, "消息中心");
        // The message list is started synchronously, so it is read straight from the main
        // activity's queue without waiting.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());

        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, open).setup().visible().get();
        RecyclerView rows = messages.findViewById(R.id.msg_list);
        // Two rows come from the backend's message reply; tapping the second opens the scan
        // confirmation screen.
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.getChildAt(1).performClick();
        Intent confirm = shadowOf(messages).getNextStartedActivity();
        assertEquals(ScanConfirmationActivity.class.getName(), confirm.getComponent().getClassName());

        ScanConfirmationActivity panels = Robolectric.buildActivity(ScanConfirmationActivity.class, confirm).setup().visible().get();
        assertEquals(View.VISIBLE, panels.findViewById(R.id.normal_view).getVisibility());
        // Confirming swaps the normal panel for the success panel, checked right after the click
        // without waiting.
        panels.findViewById(R.id.sure_btn).performClick();
        assertEquals(View.GONE, panels.findViewById(R.id.normal_view).getVisibility());
        assertEquals(View.VISIBLE, panels.findViewById(R.id.succ_view).getVisibility());
    }

    /** The intent WeChat sends back to the app for a response (the SDK checks its token and checksum). */
    private static Intent fromWeChat(BaseResp resp, int command) {
        Bundle extras = new Bundle();
        // The response writes its own fields into the bundle, in the form the SDK reads them back
        // when the intent arrives.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        // The tests pass command 1 with the auth response and 2 with the share response.
        return new Intent(context(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 0x27000d00)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0x27000d00, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", command);
    }

    @Test
    public void weChatResponsesAreBroadcastLocally() {
        List<Intent> got = new ArrayList<>();
        // A single filter covers both actions, so one receiver records them in the order they
        // arrive.
        IntentFilter filter = new IntentFilter("jalrorix.action.wx_auth_result");
        filter.addAction("jalrorix.action.wx_msg_result");
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);

        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = 0;
        auth.code = "wx-code-1";
        // create alone is enough: the activity handles the response and finishes during onCreate,
        // as the next assertion checks.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(auth, 1)).create().get();
        assertTrue(entry.isFinishing());
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        // A non-zero errCode must lead to result false; the default of true in getBooleanExtra
        // below makes a missing extra fail the check.
        share.errCode = -2;
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(share, 2)).create();
        // Local broadcasts arrive asynchronously, so the test waits for both before checking their
        // order.
        waitFor(() -> got.size() == 2);
        assertEquals("jalrorix.action.wx_auth_result", got.get(0).getAction());
        assertEquals("wx-code-1", got.get(0).getStringExtra("code"));
        assertEquals("jalrorix.action.wx_msg_result", got.get(1).getAction());
        assertEquals(false, got.get(1).getBooleanExtra("result", true));
    }
}
