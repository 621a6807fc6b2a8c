/*
 * Syncs cookies for the URL through NetworkUtil before asking WebViewUtil to open it.
 */
package com.valletix.appteacher.router;

import android.content.Context;

import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.util.NetworkUtil;

public class WebNavigator {
    public static void openWebPage(Context context, String url) {
        // 同步cookie
        NetworkUtil.syncCookie(context, url);
        WebViewUtil.openView(url);
    }
}
