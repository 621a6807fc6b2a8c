/*
 * Gson-mapped QR code reply for a class, with the code itself in object. request fetches it with
 * the QrInfo operation type and the caller's tag.
 */
package com.valletix.appteacher.model;

import com.google.gson.reflect.TypeToken;
import com.valletix.appteacher.network.RequestInfo;
import com.valletix.appteacher.network.ResponseDispatcher;

public class QrCodeInfo {

    public String name;
    public String vs_class_id;
    public String application_id;
    public QrCode object;

    public static void request(ResponseDispatcher.ResponseCallback callback, String url, String tag) {
        ResponseDispatcher dispatcher = new ResponseDispatcher(callback);
        dispatcher.getByUrl(url, RequestInfo.QrInfo.getOperationType(),
                new TypeToken<ResponseWrapper<QrCodeInfo>>() {}.getType(), tag);
    }

    public static class QrCode {
        public String url;
        /**
         * expire_time is a long, so a missing key reads as 0.
         */
        public long expire_time;
    }
}
