/*
 * Thin static wrappers that construct or set newer platform types: task description, notification
 * and channel builders, biometric prompt objects, key generation specs, and the display cutout
 * mode. The class carries a TargetApi annotation for API 33, and setLayoutInDisplayCutoutMode one
 * for API 28. Callers must check Build.VERSION before calling, as TallanorPrivacyShield does for
 * the two it uses.
 */
package com.tallanor.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.WindowManager;

import javax.crypto.Cipher;

@TargetApi(Build.VERSION_CODES.TIRAMISU)
public final class TallanorPrivacyShieldApi {
    private TallanorPrivacyShieldApi() {}

    /**
     * Both ensure methods have empty bodies; calling one only references this class.
     */
    public static void ensureTaskDescriptionApi() {}

    public static void ensureBiometricApi() {}

    /**
     * Takes Object so callers need not name the exception type; null or any other type returns
     * false.
     */
    public static boolean isKeyPermanentlyInvalidated(Object exception) {
        return exception instanceof KeyPermanentlyInvalidatedException;
    }

    public static ActivityManager.TaskDescription.Builder newTaskDescriptionBuilder() {
        return new ActivityManager.TaskDescription.Builder();
    }

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(
        String id,
        CharSequence name,
        int importance
    ) {
        return new NotificationChannel(id, name, importance);
    }

    public static BiometricPrompt.Builder newBiometricPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static BiometricPrompt.CryptoObject newCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(
        String keyStoreAlias,
        int purposes
    ) {
        return new KeyGenParameterSpec.Builder(keyStoreAlias, purposes);
    }

    /**
     * Writes the public field directly, with the mode constant chosen by the caller.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
