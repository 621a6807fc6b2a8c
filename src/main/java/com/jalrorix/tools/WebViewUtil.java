/*
 * Opens URLs in the app's own web page by navigating to its ARouter path with the URL as an extra.
 */
package com.jalrorix.tools;

import com.alibaba.android.arouter.launcher.ARouter;

public class WebViewUtil {

    public static final String PATH_BASE_WEB_VIEW = "/jalrorix/openBaseWebView";

    /**
     * Opens url in the app's web page (the route {@link #PATH_BASE_WEB_VIEW}, extra "url").
     */
    public static void openView(String url) {
        ARouter.getInstance().build(PATH_BASE_WEB_VIEW).withString("url", url).navigation();
    }
}
