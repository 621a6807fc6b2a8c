/*
 * Builds the request User-Agent by adding an app tag and the version name to the default agent,
 * and builds the API base URL by adding /btob/api/ to the base URL.
 */
package com.valletix.appteacher.router;

import android.content.Context;

import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.Utils;

public class ApiConfig {
    public static String getUserAgent(Context context) { //UA
        return NetworkUtil.getDefaultUserAgent(context) + " NBEnrolment/Android/" + Utils.getVersionName(context);
    }

    public static String getApiBaseUrl(Context context) { //接口地址
        return Utils.getBaseUrl(context) + "/btob/api/";
    }
}
