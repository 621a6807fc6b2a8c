/*
 * Keeps a process-wide record of which IM identifier is logged in and answers friend checks
 * against it. TimHelper sets the identifier on login and clears it on destory and forced logout.
 * The field is volatile so a check on any thread sees the latest value.
 */
package com.tencent.qcloud.timchat.presentation.presenter;

import android.text.TextUtils;

import standin.im.ImService;

/**
 * The logged-in IM user's relations. TimHelper tells it who is logged in; isFriend asks the IM
 * service's friend list of that identifier.
 */
public class ImPresenter {

    private static final ImPresenter INSTANCE = new ImPresenter();

    private volatile String identifier;

    private ImPresenter() {
    }

    public static ImPresenter getInstance() {
        return INSTANCE;
    }

    /** The identifier now logged in ("nmb_" + id), or null after logout. */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /** Whether imId ("nmb_" + id) is a friend of the logged-in user; false when nobody is logged in. */
    public boolean isFriend(String imId) {
        // Read once into a local so a logout between the check and the call cannot pass null to
        // the service.
        String self = identifier;
        if (TextUtils.isEmpty(self) || TextUtils.isEmpty(imId)) {
            return false;
        }
        return ImService.get().isFriend(self, imId);
    }
}
