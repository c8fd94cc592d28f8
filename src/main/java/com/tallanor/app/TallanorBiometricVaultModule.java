/*
 * Wraps a random 32-byte key with an Android Keystore AES-GCM key that each use must unlock
 * through strong biometrics, keeps the wrapped blob in private preferences and returns the plain
 * key to JS as Base64. createKey and getKey each prepare a Cipher and hand it to
 * authenticateCipher, whose shared settled flag lets only the first outcome answer. Success work
 * waits until BiometricSystemUiReturnGate sees the window refocused and two frames committed.
 * Reminder calls persist a trigger time and arm an alarm that ReminderReceiver re-arms after boot.
 * Shield calls forward request numbers to TallanorPrivacyShield and shape its status strings.
 */
package com.tallanor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Bridge between the uni-app JS layer and Android: a biometric-bound AES key that wraps a 32-byte
 * device key, local inactivity reminders, and calls into TallanorPrivacyShield. Every callback-taking
 * method answers exactly once, or not at all when callback is null.
 */
public class TallanorBiometricVaultModule extends UniModule {
    /**
     * Copied into every object built by result(String) so the JS side can tell which native build
     * answered; staticResult leaves it out, so reminder, capability and permission replies lack
     * it.
     */
    private static final String TALLANOR_NATIVE_BUILD_MARKER = "ANYAN_NATIVE_PLUGIN_SOURCE_SHA256_4dcccde08d5be7775ea3f774a86a3fa05f633e59a856b0e8ce9090bbc99c4978";
    /**
     * Alias read and written by createKeystoreKey, loadKeystoreKey and deleteKeyInternal; changing
     * it leaves existing entries unreachable, so getKey on an existing install would find no key,
     * clear the stored blob and answer not_found.
     */
    private static final String KEY_ALIAS = "com.tallanor.app.biometric-vault-key-v1";
    private static final String PREFS_NAME = "tallanor_biometric_vault";
    /**
     * Preference holding Base64 of the blob from serializeCiphertext: one version byte, the IV,
     * then the GCM ciphertext with its tag appended.
     */
    private static final String PREF_WRAPPED_DEVICE_KEY = "wrapped_device_key_v1";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    /**
     * First byte of every stored blob; written through a byte cast and read back with & 0xff, and
     * parseCiphertext rejects any blob whose first byte differs.
     */
    private static final int CIPHER_VERSION = 1;
    /**
     * Length of the random key made by createKey; getKey treats any decrypted length other than
     * this as invalidated and clears the vault.
     */
    private static final int DEVICE_KEY_BYTES = 32;
    /**
     * parseCiphertext splits the blob at 1 + IV_BYTES, so the IV returned by the encrypting
     * cipher's getIV must be exactly this long for the stored blob to split in the right place.
     */
    private static final int IV_BYTES = 12;
    /**
     * GCM tag length in bits; the 16-byte tag rides at the end of the ciphertext, so a 32-byte key
     * wraps to 48 bytes and the stored blob is 1 + 12 + 48 = 61 bytes, while parseCiphertext
     * accepts anything of at least 1 + 12 + 16 = 29.
     */
    private static final int TAG_BITS = 128;
    /**
     * Bounds how long the prompt may stay unanswered; it is removed once any outcome settles, and
     * after a success the gate's own SYSTEM_UI_RETURN_TIMEOUT_MS takes over.
     */
    private static final long AUTH_TIMEOUT_MS = 40_000L;
    private static final String LOCAL_REMINDER_CHANNEL_ID = "tallanor_local_inactivity_reminder_v1";
    /**
     * Shared by postLocalReminder and cancelLocalReminderInternal so cancelling also removes a
     * reminder already on screen.
     */
    private static final int LOCAL_REMINDER_NOTIFICATION_ID = 7101;
    /**
     * Request code for the alarm PendingIntent; scheduling and cancelling must build an identical
     * intent with this code for AlarmManager.cancel to match the armed alarm.
     */
    private static final int LOCAL_REMINDER_PENDING_INTENT_ID = 7102;
    /**
     * handleNotificationPermissionResult answers only for this request code and returns false for
     * all others.
     */
    private static final int LOCAL_REMINDER_PERMISSION_REQUEST_ID = 7103;
    /**
     * Action on the alarm intent that lets ReminderReceiver tell a due reminder apart from boot or
     * package-replaced broadcasts.
     */
    private static final String LOCAL_REMINDER_ACTION = "com.tallanor.app.LOCAL_INACTIVITY_REMINDER_V1";
    private static final String LOCAL_REMINDER_PREFS = "tallanor_local_inactivity_reminder";
    /**
     * Set just before the runtime dialog; on Android 13 and later, while the grant is missing,
     * this flag alone decides between not_determined and denied.
     */
    private static final String LOCAL_REMINDER_PERMISSION_REQUESTED = "permission_requested_v1";
    /**
     * Clamped trigger time of the pending reminder; zero or absent means none is pending. It is
     * written when arming, cleared when the reminder fires or is cancelled, and read back after
     * boot to re-arm.
     */
    private static final String LOCAL_REMINDER_TRIGGER_AT = "trigger_at_epoch_ms_v1";
    /**
     * Single process-wide slot for the JS callback waiting on the notification permission dialog;
     * a second request while it is filled is answered failed, and taking it with getAndSet means
     * it is invoked once.
     */
    private static final AtomicReference<UniJSCallback> LOCAL_REMINDER_PERMISSION_CALLBACK =
            new AtomicReference<UniJSCallback>(null);
    /**
     * Frames that must be committed, after the window regains focus, before success work is
     * released.
     */
    private static final int SYSTEM_UI_RETURN_COMMITTED_FRAMES = 2;
    /**
     * Cap on the wait for the system UI to return, counted from awaitSafeReturn; when it passes
     * the failure action runs.
     */
    private static final long SYSTEM_UI_RETURN_TIMEOUT_MS = 4_000L;
    private static final String LOG_TAG = "TallanorBiometricVault";
    /**
     * incrementAndGet starting from zero hands out 1, 2, 3 and so on, so every module's id is
     * positive and passes the check in emitPrivacyShieldResumeRequired.
     */
    private static final AtomicLong NEXT_PRIVACY_CLIENT_ID = new AtomicLong(0L);
    /**
     * Module that receives resume events; held weakly so a discarded module can be collected,
     * after which events are dropped. Replaced by installPrivacyShield only when its binding wins.
     */
    private static WeakReference<TallanorBiometricVaultModule> privacyEventModule =
            new WeakReference<TallanorBiometricVaultModule>(null);

    /**
     * Forwards a resume-required notice to JS as the global event
     * tallanorPrivacyShieldResumeRequired through the module held in privacyEventModule, adding
     * required true to the payload; nothing is reported back to the caller.
     */
    public static void emitPrivacyShieldResumeRequired(
            long ownerEpoch,
            long clientId,
            long generation,
            long pausedAtEpochMs,
            boolean backgroundConfirmed,
            String reason
    ) {
        // A non-positive owner epoch, client id or generation drops the event.
        if (ownerEpoch <= 0L || clientId <= 0L || generation <= 0L) return;
        TallanorBiometricVaultModule module = privacyEventModule.get();
        // A collected module, or one whose SDK instance is gone, also drops the event silently.
        if (module == null || module.mUniSDKInstance == null) return;
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("ownerEpoch", ownerEpoch);
        event.put("clientId", clientId);
        event.put("generation", generation);
        event.put("pausedAtEpochMs", pausedAtEpochMs);
        event.put("backgroundConfirmed", backgroundConfirmed);
        // A null reason is sent as activity_resumed so the payload field is never null.
        event.put("reason", reason == null ? "activity_resumed" : reason);
        event.put("required", true);
        // A RuntimeException from the bridge is logged by class name only and not rethrown, so the
        // caller keeps running.
        try {
            module.mUniSDKInstance.fireGlobalEventCallback("tallanorPrivacyShieldResumeRequired", event);
        } catch (RuntimeException failure) {
            Log.w(LOG_TAG, "privacy_resume_event_failed type=" + failure.getClass().getSimpleName());
        }
    }

    /**
     * Per-instance id passed to TallanorPrivacyShield.bindClientSession and compared with
     * getBoundClientId to decide whether this module becomes the event target.
     */
    private final long privacyClientId = NEXT_PRIVACY_CLIENT_ID.incrementAndGet();

    /**
     * Handles the reminder alarm plus boot and package-replaced broadcasts, using the stored
     * trigger time as the record of what is pending.
     */
    public static final class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;
            String action = intent.getAction();
            SharedPreferences reminderPrefs = context.getSharedPreferences(
                    LOCAL_REMINDER_PREFS,
                    Context.MODE_PRIVATE);
            // Zero means nothing is pending, which is what getLong returns when the key was never
            // written or was removed.
            long expectedTriggerAt = reminderPrefs.getLong(LOCAL_REMINDER_TRIGGER_AT, 0L);
            // After a reboot or update a stored time still ahead is re-armed, while one already
            // past is cleared and the missed reminder posted at once; for example a time five
            // minutes ahead is re-armed, one an hour ago posts now.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                if (expectedTriggerAt <= 0L) return;
                if (expectedTriggerAt > System.currentTimeMillis()) {
                    // scheduleLocalReminderAlarm also rewrites the stored time, clamped to at
                    // least one second ahead.
                    scheduleLocalReminderAlarm(context, expectedTriggerAt);
                } else {
                    // Cleared before posting so a later boot broadcast does not post the same
                    // reminder again.
                    reminderPrefs.edit().remove(LOCAL_REMINDER_TRIGGER_AT).apply();
                    postLocalReminder(context);
                }
                return;
            }
            // Any other action is ignored without touching preferences.
            if (!LOCAL_REMINDER_ACTION.equals(action)) return;
            // Cleared first as on the boot path; postLocalReminder still posts nothing when the
            // permission status is no longer authorized.
            reminderPrefs.edit().remove(LOCAL_REMINDER_TRIGGER_AT).apply();
            postLocalReminder(context);
        }
    }

    /**
     * Receives the Cipher that BiometricPrompt unlocked; it runs on the main handler after the
     * return gate succeeds and then owns zeroing buffers and answering the callback.
     */
    private interface CipherSuccess {
        void run(Cipher cipher);
    }

    /**
     * One-shot state machine: success work is released only after the window has lost focus at
     * least once, regained it and committed enough frames, otherwise the failure action runs when
     * the timeout passes. The closed flag lets exactly one of completeSuccess, completeFailure or
     * cancel take effect; the other fields are read and written from callbacks on the main thread.
     */
    static final class BiometricSystemUiReturnGate {
        private final AtomicBoolean closed = new AtomicBoolean(false);
        private final Activity activity;
        private final Handler handler;
        private final View decorView;
        private final Runnable returnTimeout;
        private final ViewTreeObserver.OnWindowFocusChangeListener focusListener;
        private ViewTreeObserver focusObserver;
        private Runnable safeAction;
        private Runnable failureAction;
        /**
         * Set by a focus-loss event, or by finding the window unfocused at arm or awaitSafeReturn;
         * until it is set no frame is counted, so without a loss the wait ends in failure at the
         * timeout.
         */
        private boolean sawFocusLoss = false;
        private boolean completionRequested = false;
        /**
         * Keeps at most one frame callback outstanding; reset by a focus loss or by
         * handleVerifiedFrame.
         */
        private boolean frameCommitPending = false;
        private int committedFrames = 0;
        /**
         * Bumped on every focus loss; frame callbacks carry the value seen when scheduled, and a
         * mismatch means focus was lost in between, so the callback is discarded.
         */
        private long frameGeneration = 0L;

        BiometricSystemUiReturnGate(Activity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
            decorView = activity.getWindow().getDecorView();
            // Kept as one Runnable instance so cleanup can remove exactly the callback that
            // awaitSafeReturn posted.
            returnTimeout = this::completeFailure;
            // Focus loss resets progress: with one frame already counted, a loss sets the count to
            // zero and moves the generation from, say, 3 to 4, so the pending callback captured at
            // 3 is discarded. Focus gain tries to start counting.
            focusListener = hasFocus -> {
                if (closed.get()) return;
                if (!hasFocus) {
                    sawFocusLoss = true;
                    committedFrames = 0;
                    frameCommitPending = false;
                    frameGeneration++;
                    return;
                }
                tryScheduleCommittedFrame();
            };
        }

        /**
         * Must run before the prompt is shown so its focus loss is observed; returns false when
         * the view tree observer is dead, which authenticateCipher reports as unavailable.
         */
        boolean arm() {
            ViewTreeObserver observer = decorView.getViewTreeObserver();
            if (!observer.isAlive()) return false;
            focusObserver = observer;
            observer.addOnWindowFocusChangeListener(focusListener);
            // A window already unfocused here counts as a loss because the event for it may have
            // passed before the listener was added.
            if (!decorView.hasWindowFocus()) sawFocusLoss = true;
            return true;
        }

        /**
         * Starts the wait and ignores any later call; the return timeout begins here rather than
         * at arm, and counting starts at once when a loss has been seen and the window is ready
         * again.
         */
        void awaitSafeReturn(Runnable onSuccess, Runnable onFailure) {
            if (closed.get() || completionRequested) return;
            safeAction = onSuccess;
            failureAction = onFailure;
            completionRequested = true;
            if (!decorView.hasWindowFocus()) sawFocusLoss = true;
            handler.postDelayed(returnTimeout, SYSTEM_UI_RETURN_TIMEOUT_MS);
            tryScheduleCommittedFrame();
        }

        /**
         * Closes the gate without running either action; does nothing once the gate has already
         * completed.
         */
        void cancel() {
            if (!closed.compareAndSet(false, true)) return;
            cleanup();
        }

        /**
         * The window must be attached, visible, shown and focused, and its activity neither
         * finishing nor destroyed; any gap resets counting in handleVerifiedFrame.
         */
        private boolean isWindowReady() {
            return !activity.isFinishing()
                    && !activity.isDestroyed()
                    && decorView.getWindowToken() != null
                    && decorView.isShown()
                    && decorView.getWindowVisibility() == View.VISIBLE
                    && decorView.hasWindowFocus();
        }

        private void tryScheduleCommittedFrame() {
            // Counting needs a pending request, a prior focus loss, no outstanding callback and a
            // ready window; focus gain and each counted frame run this check again.
            if (closed.get() || !completionRequested || !sawFocusLoss || frameCommitPending || !isWindowReady()) return;
            frameCommitPending = true;
            long observedGeneration = frameGeneration;
            // From Android 10 a frame commit callback confirms a frame was submitted for display;
            // without hardware acceleration or a live observer that confirmation is unavailable,
            // so the gate fails at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ViewTreeObserver observer = decorView.getViewTreeObserver();
                if (!observer.isAlive() || !decorView.isHardwareAccelerated()) {
                    completeFailure();
                    return;
                }
                // Posting to the view brings handling back onto the UI thread queue; invalidate
                // forces a new frame so the callback fires even when nothing else is drawing.
                observer.registerFrameCommitCallback(() -> decorView.post(() -> handleVerifiedFrame(observedGeneration)));
                decorView.invalidate();
                return;
            }
            // Before Android 10 the next animation callback is counted as the frame.
            decorView.postOnAnimation(() -> handleVerifiedFrame(observedGeneration));
            decorView.invalidate();
        }

        /**
         * Counts one frame per callback: with two required, the first counted frame sets the count
         * to one and schedules another attempt on the next animation frame, and the second reaches
         * two and completes with success. A stale generation is ignored; a window that stopped
         * being ready zeroes the count and waits for the next focus gain.
         */
        private void handleVerifiedFrame(long observedGeneration) {
            if (closed.get() || observedGeneration != frameGeneration) return;
            frameCommitPending = false;
            if (!isWindowReady()) {
                committedFrames = 0;
                return;
            }
            committedFrames++;
            if (committedFrames >= SYSTEM_UI_RETURN_COMMITTED_FRAMES) {
                completeSuccess();
                return;
            }
            decorView.postOnAnimation(this::tryScheduleCommittedFrame);
        }

        /**
         * Reads the action before cleanup nulls it, then posts it so it runs after the current
         * frame callback returns.
         */
        private void completeSuccess() {
            if (!closed.compareAndSet(false, true)) return;
            Runnable action = safeAction;
            cleanup();
            if (action != null) handler.post(action);
        }

        /**
         * Same shape as completeSuccess with the failure action; reached from the return timeout
         * or when Android 10+ cannot register a frame commit callback.
         */
        private void completeFailure() {
            if (!closed.compareAndSet(false, true)) return;
            Runnable action = failureAction;
            cleanup();
            if (action != null) handler.post(action);
        }

        /**
         * Removes the timeout and focus listener and drops both actions so nothing else can run
         * them; the listener is left in place when its observer is no longer alive.
         */
        private void cleanup() {
            handler.removeCallbacks(returnTimeout);
            ViewTreeObserver observer = focusObserver;
            if (observer != null && observer.isAlive()) observer.removeOnWindowFocusChangeListener(focusListener);
            safeAction = null;
            failureAction = null;
            focusObserver = null;
        }
    }

    /**
     * Returns null when the SDK instance is gone or its context is not an Activity; callers then
     * answer unavailable or failed.
     */
    private Activity activity() {
        if (mUniSDKInstance == null) return null;
        Context context = mUniSDKInstance.getContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Vault and shield replies carry the build marker; staticResult is the marker-free form.
     */
    private JSONObject result(String status) {
        JSONObject result = new JSONObject();
        result.put("status", status);
        result.put("nativeBuildMarker", TALLANOR_NATIVE_BUILD_MARKER);
        return result;
    }

    /**
     * The message key is omitted when the message is null or empty, as when a BiometricPrompt
     * error arrives with no text and fail passes an empty string.
     */
    private JSONObject result(String status, String message) {
        JSONObject result = result(status);
        if (message != null && !message.isEmpty()) result.put("message", message);
        return result;
    }

    /**
     * Static so the permission-result hooks, which have no module instance, can build replies too.
     */
    private static JSONObject staticResult(String status) {
        JSONObject result = new JSONObject();
        result.put("status", status);
        return result;
    }

    /**
     * Returns unavailable, denied, not_determined or authorized. On Android 13+ without the
     * runtime grant, the persisted request flag decides: never asked gives not_determined, asked
     * gives denied. With the grant, or on older versions, the app-wide notification switch from
     * Android 7 decides between denied and authorized.
     */
    private static String localReminderPermissionStatus(Context context) {
        if (context == null) return "unavailable";
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return "unavailable";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = context.getSharedPreferences(LOCAL_REMINDER_PREFS, Context.MODE_PRIVATE);
            return prefs.getBoolean(LOCAL_REMINDER_PERMISSION_REQUESTED, false) ? "denied" : "not_determined";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) return "denied";
        return "authorized";
    }

    /**
     * Builds the same explicit intent and request code on every call, so scheduling replaces the
     * previous alarm through FLAG_UPDATE_CURRENT and cancelling matches it; FLAG_IMMUTABLE is
     * added from Android 6.
     */
    private static PendingIntent localReminderAlarmIntent(Context context) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction(LOCAL_REMINDER_ACTION)
                .setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, LOCAL_REMINDER_PENDING_INTENT_ID, intent, flags);
    }

    /**
     * Returns false only when AlarmManager is missing or the time is not positive; otherwise it
     * persists the clamped time before arming, so ReminderReceiver can re-arm after a reboot.
     */
    private static boolean scheduleLocalReminderAlarm(Context context, long triggerAtEpochMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null || triggerAtEpochMs <= 0L) return false;
        // A time in the past or too near is pushed to one second from now; for example a request
        // for five seconds ago is stored and armed as now + 1000 ms.
        long triggerAt = Math.max(triggerAtEpochMs, System.currentTimeMillis() + 1000L);
        context.getSharedPreferences(LOCAL_REMINDER_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(LOCAL_REMINDER_TRIGGER_AT, triggerAt)
                .apply();
        PendingIntent intent = localReminderAlarmIntent(context);
        // setAndAllowWhileIdle lets the wakeup alarm fire during Doze, with possible delay; before
        // Android 6 a plain set is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, intent);
        }
        return true;
    }

    /**
     * Undoes all three traces of a reminder: the armed alarm, the stored trigger time and any
     * posted notification.
     */
    private static void cancelLocalReminderInternal(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) alarmManager.cancel(localReminderAlarmIntent(context));
        context.getSharedPreferences(LOCAL_REMINDER_PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(LOCAL_REMINDER_TRIGGER_AT)
                .apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(LOCAL_REMINDER_NOTIFICATION_ID);
    }

    /**
     * Runs before every post; creating a channel whose id already exists keeps the user's
     * importance setting.
     */
    private static void ensureLocalReminderChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                LOCAL_REMINDER_CHANNEL_ID,
                "未打开提醒",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("长时间未打开安言时，由本机发送一条通用提醒");
        manager.createNotificationChannel(channel);
    }

    /**
     * Posts nothing unless the permission status is authorized, which covers alarms that fire
     * after the user turned notifications off.
     */
    private static void postLocalReminder(Context context) {
        if (!"authorized".equals(localReminderPermissionStatus(context))) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        ensureLocalReminderChannel(manager);
        // May be null when the package has no launcher activity, in which case the notification
        // gets no tap action.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = null;
        if (launchIntent != null) {
            // CLEAR_TOP with SINGLE_TOP reuses a running launcher activity instead of stacking a
            // new copy.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            contentIntent = PendingIntent.getActivity(context, 0, launchIntent, flags);
        }
        // Falls back to the app icon; getIdentifier returns 0 when no drawable named push exists.
        int icon = context.getApplicationInfo().icon;
        int pushIcon = context.getResources().getIdentifier("push", "drawable", context.getPackageName());
        if (pushIcon != 0) icon = pushIcon;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, LOCAL_REMINDER_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // VISIBILITY_PRIVATE hides the text on a secure lock screen; auto-cancel dismisses the
        // notification on tap.
        builder.setSmallIcon(icon)
                .setContentTitle("安言")
                .setContentText("有一段时间没打开安言了，打开确认一切正常。")
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        manager.notify(LOCAL_REMINDER_NOTIFICATION_ID, builder.build());
    }

    /**
     * Returns true for this module's request code even when no callback waits, so the caller can
     * treat the result as consumed; an empty grant array, as from an interrupted dialog, counts as
     * denied.
     */
    public static boolean handleNotificationPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != LOCAL_REMINDER_PERMISSION_REQUEST_ID) return false;
        UniJSCallback callback = LOCAL_REMINDER_PERMISSION_CALLBACK.getAndSet(null);
        if (callback == null) return true;
        callback.invoke(staticResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ? "authorized"
                : "denied"));
        return true;
    }

    /**
     * Takes and answers any waiting permission callback with failed, leaving the slot empty for
     * the next request.
     */
    public static void cancelPendingNotificationPermissionRequest() {
        UniJSCallback callback = LOCAL_REMINDER_PERMISSION_CALLBACK.getAndSet(null);
        if (callback != null) callback.invoke(staticResult("failed"));
    }

    /**
     * A null callback means no reply is wanted, so the result is dropped.
     */
    private void finish(UniJSCallback callback, JSONObject result) {
        if (callback != null) callback.invoke(result);
    }

    /**
     * Derives flags from the status: protected for protected_native and
     * protected_task_backgrounded, released for released and released_safe_owner.
     * protected_owner_window yields protected false with mode owner_suppressed; any unlisted
     * status, including failed, gets mode none. Request correlation ids are echoed only when
     * present.
     */
    private JSONObject privacyShieldResult(String status, JSONObject request) {
        JSONObject result = result(status);
        result.put(
                "protected",
                "protected_native".equals(status)
                        || "protected_task_backgrounded".equals(status)
        );
        result.put(
                "released",
                "released".equals(status)
                        || "released_safe_owner".equals(status)
        );
        if ("protected_native".equals(status)) {
            result.put("mode", "panel");
        } else if ("protected_owner_window".equals(status)) {
            result.put("mode", "owner_suppressed");
        } else if ("protected_task_backgrounded".equals(status)) {
            result.put("mode", "task_backgrounded");
        } else {
            result.put("mode", "none");
        }
        if (request != null) {
            if (request.containsKey("clientId")) result.put("clientId", request.getLongValue("clientId"));
            if (request.containsKey("ownerEpoch")) result.put("ownerEpoch", request.getLongValue("ownerEpoch"));
            if (request.containsKey("commandId")) result.put("commandId", request.getLongValue("commandId"));
            if (request.containsKey("generation")) result.put("generation", request.getLongValue("generation"));
            if (request.containsKey("requestId")) result.put("requestId", request.getLongValue("requestId"));
        }
        return result;
    }

    /**
     * A missing key or null request gives 0, since fastjson's getLongValue returns 0 for an absent
     * value.
     */
    private long shieldNumber(JSONObject request, String key) {
        return request == null ? 0L : request.getLongValue(key);
    }

    /**
     * Overwrites any ownerEpoch and clientId echoed from the request with the values stored on the
     * activity, or -1 when there is no activity.
     */
    private JSONObject installedPrivacyShieldResult(String status, Activity activity, JSONObject request) {
        JSONObject result = privacyShieldResult(status, request);
        result.put("ownerEpoch", activity == null ? -1L : TallanorPrivacyShield.getOwnerEpoch(activity));
        result.put("clientId", activity == null ? -1L : TallanorPrivacyShield.getBoundClientId(activity));
        return result;
    }

    /**
     * Blank or missing reasons fall back to the fixed prompt subtitle.
     */
    private String reason(JSONObject request) {
        String value = request == null ? null : request.getString("reason");
        return value == null || value.trim().isEmpty() ? "请验证身份以解锁安言" : value;
    }

    private SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keystore failures are swallowed so the stored blob is removed regardless; with the blob gone
     * getKey answers not_found.
     */
    private void deleteKeyInternal(Activity activity) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) {}
        preferences(activity).edit().remove(PREF_WRAPPED_DEVICE_KEY).apply();
    }

    /**
     * Generates an AES key under KEY_ALIAS for GCM without padding. Randomized encryption makes
     * the keystore choose each IV; user authentication with a zero timeout on Android 11+ or -1
     * below requires a fresh biometric per operation. New biometric enrollment invalidates the
     * key, and from Android 9 it works only while the device is unlocked.
     */
    private SecretKey createKeystoreKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG
            );
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.setUnlockedDeviceRequired(true);
        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }

    /**
     * Returns null when no entry exists under the alias or it is not a secret key; getKey treats
     * null as not_found.
     */
    private SecretKey loadKeystoreKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);
        Key key = keyStore.getKey(KEY_ALIAS, null);
        return key instanceof SecretKey ? (SecretKey) key : null;
    }

    /**
     * Walks the cause chain looking for KeyPermanentlyInvalidatedException; the self-cause check
     * stops at a throwable that names itself as its cause.
     */
    private boolean isPermanentInvalidation(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof KeyPermanentlyInvalidatedException) return true;
            if (current.getCause() == current) break;
            current = current.getCause();
        }
        return false;
    }

    /**
     * Lays out [version][iv][ciphertext+tag]; with a 12-byte IV and 48 bytes of ciphertext the
     * array is 61 bytes.
     */
    private byte[] serializeCiphertext(byte[] iv, byte[] ciphertext) {
        ByteBuffer buffer = ByteBuffer.allocate(1 + iv.length + ciphertext.length);
        buffer.put((byte) CIPHER_VERSION);
        buffer.put(iv);
        buffer.put(ciphertext);
        return buffer.array();
    }

    /**
     * Returns {iv, ciphertext}, or null for bad Base64, a blob shorter than 29 bytes or a wrong
     * version byte. The decoded array is zeroed; the returned copies become the caller's to zero.
     */
    private byte[][] parseCiphertext(String encoded) {
        try {
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            if (bytes.length < 1 + IV_BYTES + TAG_BITS / 8 || (bytes[0] & 0xff) != CIPHER_VERSION) {
                Arrays.fill(bytes, (byte) 0);
                return null;
            }
            byte[] iv = Arrays.copyOfRange(bytes, 1, 1 + IV_BYTES);
            byte[] ciphertext = Arrays.copyOfRange(bytes, 1 + IV_BYTES, bytes.length);
            Arrays.fill(bytes, (byte) 0);
            return new byte[][] { iv, ciphertext };
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Shows BiometricPrompt bound to the given cipher and settles once across timeout, error,
     * negative button, start failure and success. Each non-success path runs releaseDecodedKey,
     * deletes the new key when isCreate, and answers the callback; on success onSuccess receives
     * the unlocked cipher and owns both cleanup and the reply.
     */
    private void authenticateCipher(
        Activity activity,
        String reason,
        Cipher cipher,
        boolean isCreate,
        Runnable releaseDecodedKey,
        UniJSCallback callback,
        CipherSuccess onSuccess
    ) {
        // BiometricPrompt arrived in Android 9, so older versions answer unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            releaseDecodedKey.run();
            finish(callback, result("unavailable", "系统版本过低"));
            return;
        }
        // The first path to flip this owns the reply; later paths see it set and return.
        final AtomicBoolean settled = new AtomicBoolean(false);
        // Prompt and button callbacks run on the main thread, the same thread as the timeout
        // handler and the gate.
        final Executor executor = activity.getMainExecutor();
        final CancellationSignal cancellationSignal = new CancellationSignal();
        final Handler handler = new Handler(Looper.getMainLooper());
        // The gate is armed before the prompt shows so the focus loss the prompt causes is
        // recorded.
        final BiometricSystemUiReturnGate returnGate = new BiometricSystemUiReturnGate(activity, handler);
        if (!returnGate.arm()) {
            releaseDecodedKey.run();
            if (isCreate) deleteKeyInternal(activity);
            finish(callback, result("unavailable", "无法确认系统指纹界面状态"));
            return;
        }
        // Cancelling the signal dismisses the prompt; the error callback that follows finds
        // settled already set and does nothing.
        final Runnable timeout = () -> {
            if (!settled.compareAndSet(false, true)) return;
            cancellationSignal.cancel();
            returnGate.cancel();
            releaseDecodedKey.run();
            if (isCreate) deleteKeyInternal(activity);
            Log.w(LOG_TAG, "cipher_auth_timeout");
            finish(callback, result("auth_failed", "验证超时"));
        };
        final BiometricPrompt.AuthenticationCallback authCallback =
            new BiometricPrompt.AuthenticationCallback() {
                // Shared error path that stops the timeout and the gate before cleanup and the
                // reply.
                private void fail(String status, String message) {
                    if (!settled.compareAndSet(false, true)) return;
                    handler.removeCallbacks(timeout);
                    returnGate.cancel();
                    releaseDecodedKey.run();
                    if (isCreate) deleteKeyInternal(activity);
                    finish(callback, result(status, message));
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // User and system cancellations answer cancelled without logging; every other
                    // error code is logged and answers auth_failed with the system message.
                    boolean isCancellation = errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                        || errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
                    if (!isCancellation) {
                        Log.w(LOG_TAG, "cipher_auth_error code=" + errorCode);
                    }
                    fail(isCancellation ? "cancelled" : "auth_failed", errString == null ? "" : errString.toString());
                }

                @Override
                public void onAuthenticationFailed() {
                    // 系统在界面内显示可重试反馈；等待用户继续或取消，避免异步 JSCallback 重复。
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // Removing the prompt timeout here hands timing over to the gate's
                    // SYSTEM_UI_RETURN_TIMEOUT_MS.
                    if (!settled.compareAndSet(false, true)) return;
                    handler.removeCallbacks(timeout);
                    BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
                    Cipher authenticatedCipher = cryptoObject == null ? null : cryptoObject.getCipher();
                    // Without a cipher the key cannot be used, so this ends as an error after the
                    // same cleanup as a failure.
                    if (authenticatedCipher == null) {
                        returnGate.cancel();
                        releaseDecodedKey.run();
                        if (isCreate) deleteKeyInternal(activity);
                        Log.w(LOG_TAG, "cipher_auth_missing_crypto");
                        finish(callback, result("error", "系统未返回安全密钥"));
                        return;
                    }
                    // Key work is deferred until the system prompt has left and the app window has
                    // drawn frames again; if that is not seen in time the failure branch cleans up
                    // and answers unavailable.
                    returnGate.awaitSafeReturn(
                            () -> onSuccess.run(authenticatedCipher),
                            () -> {
                                releaseDecodedKey.run();
                                if (isCreate) deleteKeyInternal(activity);
                                Log.w(LOG_TAG, "cipher_system_ui_return_unproven");
                                finish(
                                        callback,
                                        result(
                                                "unavailable",
                                                "系统指纹界面未安全返回，请输入主密码"));
                            });
                }
            };

        // BiometricPrompt on Android 9 requires a negative button; its handler cancels the prompt
        // and answers cancelled with no message.
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
            .setTitle("验证指纹")
            .setSubtitle(reason)
            .setNegativeButton("取消", executor, (dialog, which) -> {
                if (!settled.compareAndSet(false, true)) return;
                handler.removeCallbacks(timeout);
                cancellationSignal.cancel();
                returnGate.cancel();
                releaseDecodedKey.run();
                if (isCreate) deleteKeyInternal(activity);
                finish(callback, result("cancelled"));
            })
            .build();
        // Posted before authenticate so a prompt that never responds still settles; the catch
        // removes it when starting fails.
        handler.postDelayed(timeout, AUTH_TIMEOUT_MS);
        try {
            // Wrapping the cipher in a CryptoObject ties the authentication to this cipher, which
            // is what unlocks the auth-bound key.
            prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), cancellationSignal, executor, authCallback);
        } catch (Exception exception) {
            handler.removeCallbacks(timeout);
            // If another path already settled, the start failure is left unanswered to keep a
            // single reply.
            if (!settled.compareAndSet(false, true)) return;
            returnGate.cancel();
            releaseDecodedKey.run();
            if (isCreate) deleteKeyInternal(activity);
            Log.w(LOG_TAG, "cipher_prompt_start_failed type=" + exception.getClass().getSimpleName());
            finish(callback, result("unavailable", "系统指纹不可用"));
        }
    }

    /**
     * Binds this module's client id on the activity; only if the shield then reports that id as
     * bound does this module become the target for resume events. The reply carries the activity's
     * stored owner epoch and bound id rather than the request's.
     */
    @UniJSMethod(uiThread = true)
    public void installPrivacyShield(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        String bindingStatus = activity == null
                ? "failed"
                : TallanorPrivacyShield.bindClientSession(activity, privacyClientId);
        if (activity != null && TallanorPrivacyShield.getBoundClientId(activity) == privacyClientId) {
            privacyEventModule = new WeakReference<TallanorBiometricVaultModule>(this);
        }
        finish(callback, installedPrivacyShieldResult(bindingStatus, activity, request));
    }

    /**
     * Forwards the five correlation numbers, each 0 when absent, and shapes the returned status.
     */
    @UniJSMethod(uiThread = true)
    public void showPrivacyShield(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        String status = activity == null
                ? "failed"
                : TallanorPrivacyShield.showForegroundShield(
                        activity,
                        shieldNumber(request, "clientId"),
                        shieldNumber(request, "ownerEpoch"),
                        shieldNumber(request, "commandId"),
                        shieldNumber(request, "generation"),
                        shieldNumber(request, "requestId")
                );
        finish(callback, privacyShieldResult(status, request));
    }

    @UniJSMethod(uiThread = true)
    public void releasePrivacyShield(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        // safePagePainted is false unless the request sets it; the release intent string is passed
        // through and may be null.
        boolean safePagePainted = request != null && request.getBooleanValue("safePagePainted");
        String requestedReleaseIntent = request == null
                ? null
                : request.getString("releaseIntent");
        String status = activity == null
                ? "failed"
                : TallanorPrivacyShield.releaseForegroundShield(
                        activity,
                        safePagePainted,
                        requestedReleaseIntent,
                        shieldNumber(request, "clientId"),
                        shieldNumber(request, "ownerEpoch"),
                        shieldNumber(request, "commandId"),
                        shieldNumber(request, "generation"),
                        shieldNumber(request, "requestId")
                );
        finish(callback, privacyShieldResult(status, request));
    }

    @UniJSMethod(uiThread = true)
    public void getPrivacyShieldStatus(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        String status = activity == null
                ? "failed"
                : TallanorPrivacyShield.getCurrentResult(
                        activity,
                        shieldNumber(request, "clientId"),
                        shieldNumber(request, "ownerEpoch"),
                        shieldNumber(request, "commandId"),
                        shieldNumber(request, "generation"),
                        shieldNumber(request, "requestId")
                );
        finish(callback, privacyShieldResult(status, request));
    }

    /**
     * Besides the status, the reply reports the trusted, required and interrupted flags read back
     * from the shield after the call, each false without an activity.
     */
    @UniJSMethod(uiThread = true)
    public void setPrivacyShieldTrustedSession(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        boolean enabled = request != null && request.getBooleanValue("active");
        String status = activity == null
                ? "failed"
                : TallanorPrivacyShield.setTrustedSystemUiActive(
                        activity,
                        enabled,
                        shieldNumber(request, "clientId"),
                        shieldNumber(request, "ownerEpoch"),
                        shieldNumber(request, "commandId"),
                        shieldNumber(request, "generation"),
                        shieldNumber(request, "requestId")
                );
        JSONObject result = privacyShieldResult(status, request);
        result.put("trusted", activity != null && TallanorPrivacyShield.isTrustedSystemUiActive(activity));
        result.put("required", activity != null && TallanorPrivacyShield.isShieldRequired(activity));
        result.put(
                "trustedInterrupted",
                activity != null && TallanorPrivacyShield.wasTrustedSystemUiInterrupted(activity)
        );
        finish(callback, result);
    }

    /**
     * Installs the shield when the activity has no owner epoch yet (negative), then calls the
     * launch activity class through reflection, so that class need not be present at compile or
     * run time. A null request or missing cycleId is passed on as unknown.
     */
    @UniJSMethod(uiThread = true)
    public void markLaunchContentReady(JSONObject request) {
        Activity activity = activity();
        if (activity != null && TallanorPrivacyShield.getOwnerEpoch(activity) < 0L) {
            TallanorPrivacyShield.install(activity);
        }
        String cycleId = request == null ? "unknown" : request.getString("cycleId");
        try {
            Class<?> mainActivity = Class.forName("com.tallanor.app.TallanorMainActivity");
            mainActivity
                    .getMethod("markLaunchContentReady", String.class)
                    .invoke(null, cycleId != null ? cycleId : "unknown");
        } catch (ClassNotFoundException missingMainActivity) {
            // 运行时壳中没有安言启动 Activity 时只记录信息日志；其他反射失败记录警告。
            Log.i(LOG_TAG, "runtime_shell_has_no_tallanor_launch_activity");
        } catch (Exception failure) {
            Log.w(LOG_TAG, "launch_content_ready_bridge_failed type=" + failure.getClass().getSimpleName());
        }
    }

    /**
     * Reply carries no build marker; a null activity yields unavailable.
     */
    @UniJSMethod(uiThread = true)
    public void getLocalReminderPermissionStatus(JSONObject request, UniJSCallback callback) {
        finish(callback, staticResult(localReminderPermissionStatus(activity())));
    }

    /**
     * Below Android 13 there is no runtime grant, so the current status is returned without a
     * dialog, and denied there means notifications are switched off. Otherwise the callback claims
     * the shared slot, the asked flag is persisted before the dialog, and
     * handleNotificationPermissionResult gives the answer.
     */
    @UniJSMethod(uiThread = true)
    public void requestLocalReminderPermission(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        if (activity == null) {
            finish(callback, staticResult("unavailable"));
            return;
        }
        String current = localReminderPermissionStatus(activity);
        if ("authorized".equals(current) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            finish(callback, staticResult(current));
            return;
        }
        // A second request while one is pending is refused with failed rather than replacing the
        // first callback.
        if (!LOCAL_REMINDER_PERMISSION_CALLBACK.compareAndSet(null, callback)) {
            finish(callback, staticResult("failed"));
            return;
        }
        activity.getSharedPreferences(LOCAL_REMINDER_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(LOCAL_REMINDER_PERMISSION_REQUESTED, true)
                .apply();
        try {
            activity.requestPermissions(
                    new String[] { Manifest.permission.POST_NOTIFICATIONS },
                    LOCAL_REMINDER_PERMISSION_REQUEST_ID);
        } catch (RuntimeException exception) {
            // Frees the slot only if it still holds this callback, leaving it alone if a result
            // handler already took it.
            LOCAL_REMINDER_PERMISSION_CALLBACK.compareAndSet(callback, null);
            finish(callback, staticResult("failed"));
        }
    }

    /**
     * Needs authorized status and returns any other status as is. The reply echoes the requested
     * time, not the clamped stored value, so a request for five seconds ago replies with that time
     * while the alarm is set one second ahead.
     */
    @UniJSMethod(uiThread = true)
    public void scheduleLocalInactivityReminder(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        if (activity == null) {
            finish(callback, staticResult("unavailable"));
            return;
        }
        String status = localReminderPermissionStatus(activity);
        if (!"authorized".equals(status)) {
            finish(callback, staticResult(status));
            return;
        }
        long triggerAtEpochMs = request == null ? 0L : request.getLongValue("triggerAtEpochMs");
        // Non-positive times fail here before anything is stored.
        if (!scheduleLocalReminderAlarm(activity.getApplicationContext(), triggerAtEpochMs)) {
            finish(callback, staticResult("failed"));
            return;
        }
        JSONObject result = staticResult("scheduled");
        result.put("triggerAtEpochMs", triggerAtEpochMs);
        finish(callback, result);
    }

    /**
     * Replies cancelled whenever an activity exists, whether or not a reminder was pending.
     */
    @UniJSMethod(uiThread = true)
    public void cancelLocalInactivityReminder(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        if (activity == null) {
            finish(callback, staticResult("unavailable"));
            return;
        }
        cancelLocalReminderInternal(activity.getApplicationContext());
        finish(callback, staticResult("cancelled"));
    }

    /**
     * Starts from unavailable with available false and upgrades only on success. Android 10+ asks
     * BiometricManager, limited to strong biometrics from Android 11; Android 9 uses
     * FingerprintManager. Statuses other than success and none-enrolled, and any runtime
     * exception, leave the default reply.
     */
    @UniJSMethod(uiThread = true)
    public void getBiometricCapability(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        JSONObject result = staticResult("unavailable");
        result.put("available", false);
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            finish(callback, result);
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager manager =
                    (BiometricManager) activity.getSystemService(Context.BIOMETRIC_SERVICE);
                if (manager == null) {
                    finish(callback, result);
                    return;
                }
                int status = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        : manager.canAuthenticate();
                if (status == BiometricManager.BIOMETRIC_SUCCESS) {
                    result.put("status", "ready");
                    result.put("available", true);
                } else if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    result.put("status", "not_enrolled");
                }
                finish(callback, result);
                return;
            }
            FingerprintManager manager =
                (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            if (manager == null || !manager.isHardwareDetected()) {
                finish(callback, result);
                return;
            }
            if (!manager.hasEnrolledFingerprints()) {
                result.put("status", "not_enrolled");
                finish(callback, result);
                return;
            }
            result.put("status", "ready");
            result.put("available", true);
            finish(callback, result);
        } catch (RuntimeException exception) {
            Log.w(LOG_TAG, "biometric_capability_failed type=" + exception.getClass().getSimpleName());
            finish(callback, result);
        }
    }

    /**
     * Replaces any previous key: deletes the old entry and blob, generates a new auth-bound key
     * and initialises encryption before asking for a biometric. Failure at any later point deletes
     * the new key, so no key without a stored blob is left behind.
     */
    @UniJSMethod(uiThread = true)
    public void createKey(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            finish(callback, result("unavailable", "当前设备不支持安全的生物识别密钥"));
            return;
        }
        try {
            deleteKeyInternal(activity);
            SecretKey key = createKeystoreKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Nothing is decoded yet, so the release hook is empty.
            authenticateCipher(activity, reason(request), cipher, true, () -> {}, callback, authenticatedCipher -> {
                byte[] deviceKey = new byte[DEVICE_KEY_BYTES];
                byte[] ciphertext = null;
                byte[] toStore = null;
                try {
                    // The random key is generated only after authentication and the gate have
                    // succeeded.
                    new SecureRandom().nextBytes(deviceKey);
                    ciphertext = authenticatedCipher.doFinal(deviceKey);
                    toStore = serializeCiphertext(authenticatedCipher.getIV(), ciphertext);
                    // commit rather than apply makes the write synchronous, so the key reaches JS
                    // only once its wrapped copy has been written.
                    boolean saved = preferences(activity)
                        .edit()
                        .putString(PREF_WRAPPED_DEVICE_KEY, Base64.encodeToString(toStore, Base64.NO_WRAP))
                        .commit();
                    if (!saved) throw new IllegalStateException("无法保存设备密钥密文");
                    JSONObject result = result("ok");
                    result.put("keyBase64", Base64.encodeToString(deviceKey, Base64.NO_WRAP));
                    finish(callback, result);
                } catch (Exception exception) {
                    Log.w(LOG_TAG, "create_key_finish_failed type=" + exception.getClass().getSimpleName());
                    deleteKeyInternal(activity);
                    finish(callback, result("error", "无法创建设备安全密钥"));
                } finally {
                    // Buffers are zeroed on every exit; the Base64 string handed to JS is a
                    // separate copy.
                    Arrays.fill(deviceKey, (byte) 0);
                    if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0);
                    if (toStore != null) Arrays.fill(toStore, (byte) 0);
                }
            });
        } catch (Exception exception) {
            // Setup failures, such as key generation or cipher init throwing, answer unavailable
            // after removing anything partly created.
            Log.w(LOG_TAG, "create_key_setup_failed type=" + exception.getClass().getSimpleName());
            deleteKeyInternal(activity);
            finish(callback, result("unavailable", "当前生物识别无法保护设备密钥"));
        }
    }

    /**
     * A missing or unreadable blob answers not_found; a missing keystore key clears the blob and
     * answers not_found. Permanent invalidation, direct or nested, clears everything and answers
     * invalidated; other setup errors answer unavailable and keep the data for a retry. After
     * authentication, a failed decrypt or wrong length clears everything and answers invalidated.
     */
    @UniJSMethod(uiThread = true)
    public void getKey(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            finish(callback, result("unavailable", "当前设备不支持安全的生物识别密钥"));
            return;
        }
        String encoded = preferences(activity).getString(PREF_WRAPPED_DEVICE_KEY, null);
        byte[][] ciphertextParts = encoded == null ? null : parseCiphertext(encoded);
        if (ciphertextParts == null) {
            finish(callback, result("not_found"));
            return;
        }
        try {
            SecretKey key = loadKeystoreKey();
            if (key == null) {
                Arrays.fill(ciphertextParts[0], (byte) 0);
                Arrays.fill(ciphertextParts[1], (byte) 0);
                deleteKeyInternal(activity);
                finish(callback, result("not_found"));
                return;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Decrypt mode needs the stored IV; this init is where a permanently invalidated key
            // throws, before any prompt appears.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, ciphertextParts[0]));
            // Zeroes both parts on each failure path that authenticateCipher handles.
            authenticateCipher(activity, reason(request), cipher, false, () -> {
                Arrays.fill(ciphertextParts[0], (byte) 0);
                Arrays.fill(ciphertextParts[1], (byte) 0);
            }, callback, authenticatedCipher -> {
                byte[] deviceKey = null;
                try {
                    // GCM checks the tag here, so a tampered or foreign blob throws and lands in
                    // the catch below.
                    deviceKey = authenticatedCipher.doFinal(ciphertextParts[1]);
                    if (deviceKey.length != DEVICE_KEY_BYTES) {
                        deleteKeyInternal(activity);
                        finish(callback, result("invalidated"));
                        return;
                    }
                    JSONObject result = result("ok");
                    result.put("keyBase64", Base64.encodeToString(deviceKey, Base64.NO_WRAP));
                    finish(callback, result);
                } catch (Exception exception) {
                    Log.w(LOG_TAG, "load_key_finish_failed type=" + exception.getClass().getSimpleName());
                    deleteKeyInternal(activity);
                    finish(callback, result("invalidated", "设备安全密钥已失效"));
                } finally {
                    if (deviceKey != null) Arrays.fill(deviceKey, (byte) 0);
                    // Both ciphertext parts are zeroed on success as well, since the release hook
                    // runs only on failure paths.
                    Arrays.fill(ciphertextParts[0], (byte) 0);
                    Arrays.fill(ciphertextParts[1], (byte) 0);
                }
            });
        } catch (KeyPermanentlyInvalidatedException exception) {
            Arrays.fill(ciphertextParts[0], (byte) 0);
            Arrays.fill(ciphertextParts[1], (byte) 0);
            Log.w(LOG_TAG, "load_key_invalidated");
            deleteKeyInternal(activity);
            finish(callback, result("invalidated", "生物识别信息已变化"));
        } catch (Exception exception) {
            Arrays.fill(ciphertextParts[0], (byte) 0);
            Arrays.fill(ciphertextParts[1], (byte) 0);
            // A wrapped invalidation is handled like a direct one.
            if (isPermanentInvalidation(exception)) {
                Log.w(LOG_TAG, "load_key_invalidated_nested");
                deleteKeyInternal(activity);
                finish(callback, result("invalidated", "生物识别信息已变化"));
                return;
            }
            // Anything else keeps the blob and key so a later call can retry.
            Log.w(LOG_TAG, "load_key_temporarily_unavailable type=" + exception.getClass().getSimpleName());
            finish(callback, result("unavailable", "系统指纹暂不可用，请稍后重试"));
        }
    }

    /**
     * Deletes the keystore entry and blob and answers ok even when nothing existed.
     */
    @UniJSMethod(uiThread = true)
    public void deleteKey(JSONObject request, UniJSCallback callback) {
        Activity activity = activity();
        if (activity == null) {
            finish(callback, result("unavailable"));
            return;
        }
        deleteKeyInternal(activity);
        finish(callback, result("ok"));
    }
}
