package com.tallanor.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import com.alibaba.fastjson.JSONObject;
import com.tallanor.app.TallanorBiometricVaultModule;
import com.tallanor.standin.AndroidKeyStoreStandIn;
import com.tallanor.standin.ShadowSoftKeyboard;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The host side under Robolectric: the system and the uni-app runtime. It launches the manifest's
 * launcher activity as a phone does (the window gets focus and its first frames are drawn), binds
 * TallanorBiometricVaultModule to a stand-in uni-app instance for it, and does what the system or
 * the user does. Frames are drawn only as time passes on the main looper, as on a phone, rather
 * than all at once whenever the looper idles. The looper's clock starts at the machine's time and
 * is the app's wall clock too (robolectric.properties instruments com.tallanor.app, so its
 * System.currentTimeMillis reads that clock).
 */
public final class TallanorHost {
    private static final long FRAME_MS = 16L;
    private static final long FIRST_FRAMES_MS = 200L;

    public final Application application;
    public final ActivityController<? extends Activity> controller;
    public final TallanorBiometricVaultModule module;

    public TallanorHost(BiConsumer<String, Map<String, Object>> globalEvents) throws ClassNotFoundException {
        AndroidKeyStoreStandIn.install();
        application = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup();
        idleFor(FRAME_MS);
        controller.windowFocusChanged(true);
        idleFor(FIRST_FRAMES_MS);
        module = new TallanorBiometricVaultModule();
        module.mUniSDKInstance = new UniSDKInstance(controller.get(), globalEvents);
    }

    /**
     * Calls the @UniJSMethod of that name, as the uni-app runtime does, on the main thread. Returns
     * false when the method takes no callback, so no answer will come.
     */
    public boolean call(String name, JSONObject request, UniJSCallback callback) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            if (method.getParameterCount() == 1) {
                method.invoke(module, request);
                return false;
            }
            method.invoke(module, request, callback);
            return true;
        }
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }

    /**
     * Time passes on the main looper, one frame interval at a time, so that each interval draws
     * the frame that is asked for.
     */
    public void idleFor(long millis) {
        for (long passed = 0; passed < millis; passed += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MS, millis - passed)));
        }
    }

    /**
     * The keyboard shows with that height (0 hides it) as the system does it: the IME animation is
     * prepared, the window's insets state changes and is laid out, then the animation runs its
     * frames and ends. Returns the content root's bottom padding at each frame.
     */
    public List<Integer> ime(int height) {
        View decor = controller.get().getWindow().getDecorView();
        View contentRoot = controller.get().findViewById(android.R.id.content);
        ViewRootImpl root = decor.getViewRootImpl();
        int from = decor.getRootWindowInsets().getInsets(WindowInsets.Type.ime()).bottom;
        WindowInsetsAnimation animation = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 250L);
        decor.dispatchWindowInsetsAnimationPrepare(animation);
        ShadowSoftKeyboard.setHeight(height);
        root.getInsetsController().onStateChanged(root.getInsetsController().getState());
        idleFor(20);
        decor.dispatchWindowInsetsAnimationStart(animation, new WindowInsetsAnimation.Bounds(
                Insets.NONE, Insets.of(0, 0, 0, Math.max(from, height))));
        List<Integer> frames = new ArrayList<>();
        for (int frame = 1; frame <= 4; frame++) {
            animation.setFraction(frame / 4f);
            WindowInsets insets = new WindowInsets.Builder(decor.getRootWindowInsets())
                    .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, from + (height - from) * frame / 4))
                    .build();
            decor.dispatchWindowInsetsAnimationProgress(insets, List.of(animation));
            frames.add(contentRoot.getPaddingBottom());
        }
        decor.dispatchWindowInsetsAnimationEnd(animation);
        return frames;
    }

    /**
     * The phone's biometric capability: "ready", "not_enrolled" or "none".
     */
    public void biometric(String capability) {
        ShadowBiometricManager manager = Shadow.extract(application.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(!"none".equals(capability));
        manager.setAuthenticatorType("not_enrolled".equals(capability)
                ? BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
                : BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /**
     * The user answers the system's permission dialog; the answer reaches the activity as on a
     * phone, as the result of the request that started the dialog, which ends the request in
     * flight.
     */
    public void answerPermission(boolean grant) {
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        if (grant) {
            shadowOf(application).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * The phone restarts: the alarms that were set are gone, then BOOT_COMPLETED is delivered.
     */
    public void boot() {
        ShadowAlarmManager.reset();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleFor(FRAME_MS);
    }

    /**
     * The alarm that is set goes off. Returns false when none is set.
     */
    public boolean fireAlarm() {
        ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) {
            return false;
        }
        alarms.fireAlarm(next);
        idleFor(FRAME_MS);
        return true;
    }
}
