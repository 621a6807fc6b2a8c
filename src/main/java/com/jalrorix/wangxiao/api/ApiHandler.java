/*
 * Builds this module's Api by handing Api.class to the commonlib ApiHandler.
 */
package com.jalrorix.wangxiao.api;

public class ApiHandler {

    public static Api getBaseApi() {
        return com.jalrorix.commonlib.common.ApiHandler.getBaseApi(Api.class);
    }

}
