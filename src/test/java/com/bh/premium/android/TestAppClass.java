package com.bh.premium.android;

import android.preference.PreferenceManager;

import org.acra.ACRA;

/**
 * The app as Robolectric starts it here, for the tests and the start example (Robolectric picks a
 * "Test" application beside the manifest's): ACRA's reports are switched off through ACRA's own
 * setting, and its report address is pointed at this machine, so that no run sends a crash report
 * to the fixed address that AppClass names.
 */
public class TestAppClass extends AppClass {

    @Override
    public void onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(ACRA.PREF_DISABLE_ACRA, true).commit();
        super.onCreate();
        ACRA.getConfig().setFormUri("http://127.0.0.1:5984/acra-app/_design/acra-storage/_update/report");
    }
}
