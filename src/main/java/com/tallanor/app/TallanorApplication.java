/*
 * Passes the Application to TallanorPrivacyShield.initialize right after super.onCreate.
 */
package com.tallanor.app;

import android.app.Application;

public final class TallanorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TallanorPrivacyShield.initialize(this);
    }
}
