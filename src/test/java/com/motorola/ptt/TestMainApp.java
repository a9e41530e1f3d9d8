package com.motorola.ptt;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * Robolectric runs this in place of MainApp (its Test+name convention). A device creates the manifest's
 * content providers before Application.onCreate; Robolectric creates them only when first resolved, so
 * FirebaseInitProvider, which nothing resolves, is set up here first, as the platform would.
 */
public class TestMainApp extends MainApp {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.motorola.mototalk.firebaseinitprovider");
        super.onCreate();
    }
}
