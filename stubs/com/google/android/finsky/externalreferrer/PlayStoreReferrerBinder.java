/*
 * Stand-in for the Play Store's install-referrer service (com.android.vending's
 * GetInstallReferrerService), which can't be had here: the binder of the installreferrer library's
 * IGetInstallReferrerService, answering the referrer details that it is given. Tests and runs install
 * it as com.android.vending's service through Robolectric.
 */
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

public class PlayStoreReferrerBinder extends IGetInstallReferrerService.Stub {
    private final Bundle details;

    public PlayStoreReferrerBinder(Bundle details) {
        this.details = details;
        attachInterface(this, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
    }

    @Override
    public Bundle c(Bundle request) {
        return new Bundle(details);
    }
}
