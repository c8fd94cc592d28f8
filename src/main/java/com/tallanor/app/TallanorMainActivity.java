/*
 * Entry activity that, on Android 12 and up, holds the system splash screen until
 * markLaunchContentReady is called or ten seconds pass, then hides any action bar and installs the
 * keyboard-insets coordinator and the privacy shield. The static weak launchOwner lets
 * markLaunchContentReady reach the current instance without keeping it alive, and onDestroy clears
 * it only if it still points here. Leave hints go to the privacy shield, while permission results
 * and destroy cleanup go to TallanorBiometricVaultModule.
 */
package com.tallanor.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.splashscreen.SplashScreen;

import io.dcloud.PandoraEntryActivity;

import java.lang.ref.WeakReference;

public final class TallanorMainActivity extends PandoraEntryActivity {
    private static final String LOG_TAG = "TallanorRuntimeCycle";
    private static WeakReference<TallanorMainActivity> launchOwner = new WeakReference<>(null);

    /**
     * Read by the splash keep-on-screen condition whenever it is checked; set true only on the UI
     * thread.
     */
    private volatile boolean launchContentReady = false;
    private long launchSplashDeadline = 0L;
    private TallanorImeInsetsCoordinator imeInsetsCoordinator = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Set before super.attachBaseContext so the context is attached with night mode already
        // off.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.attachBaseContext(newBase);
    }

    private static final long LAUNCH_SPLASH_FAILSAFE_MS = 10_000L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // installSplashScreen comes before super.onCreate, as the splash library expects.
            SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
            launchContentReady = false;
            // Failsafe: if this is installed at uptime 5,000 ms, the condition turns false by
            // 15,000 ms even if content never reports ready.
            launchSplashDeadline = SystemClock.uptimeMillis() + LAUNCH_SPLASH_FAILSAFE_MS;
            launchOwner = new WeakReference<>(this);
            splashScreen.setKeepOnScreenCondition(() ->
                    !launchContentReady
                            && SystemClock.uptimeMillis() < launchSplashDeadline
            );
            Log.i(LOG_TAG, "splash_system_installed");
        }
        super.onCreate(savedInstanceState);
        hideUnexpectedActionBars("onCreate");
        // Null when no content view is found; later uses check for that.
        imeInsetsCoordinator = TallanorImeInsetsCoordinator.install(this);
        TallanorPrivacyShield.install(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideUnexpectedActionBars("onResume");
        if (imeInsetsCoordinator != null) {
            // Re-applies the soft-input and edge-to-edge settings in case they changed while
            // paused.
            imeInsetsCoordinator.enforceWindowPolicy();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        TallanorPrivacyShield.onUserLeaveHint(this);
        super.onUserLeaveHint();
    }

    private void hideUnexpectedActionBars(String stage) {
        boolean hidden = false;
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null && supportActionBar.isShowing()) {
            supportActionBar.hide();
            hidden = true;
        }

        android.app.ActionBar frameworkActionBar = getActionBar();
        if (frameworkActionBar != null && frameworkActionBar.isShowing()) {
            frameworkActionBar.hide();
            hidden = true;
        }

        if (hidden) {
            Log.w(LOG_TAG, "unexpected_action_bar_hidden stage=" + stage);
        }
    }

    /**
     * Callable from any thread, because the flag is written on the UI thread. Does nothing if
     * there is no live owner or it is finishing.
     */
    public static void markLaunchContentReady(String cycle) {
        TallanorMainActivity activity = launchOwner.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            activity.launchContentReady = true;
            Log.i(LOG_TAG, "splash_system_release cycle=" + cycle);
            // Invalidating forces a new frame, and the keep-on-screen condition is re-checked
            // before each draw, so the splash is released promptly.
            activity.getWindow().getDecorView().invalidate();
        });
    }

    @Override
    public void onDestroy() {
        if (launchOwner.get() == this) {
            launchOwner.clear();
        }
        if (imeInsetsCoordinator != null) {
            imeInsetsCoordinator.destroy();
            imeInsetsCoordinator = null;
        }
        TallanorBiometricVaultModule.cancelPendingNotificationPermissionRequest();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TallanorBiometricVaultModule.handleNotificationPermissionResult(
                requestCode,
                permissions,
                grantResults
        );
    }
}
