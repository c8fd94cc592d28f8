package com.tallanor.standin;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.view.View;
import android.view.ViewRootImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

/**
 * Stand-in for the system biometric prompt and the sensor behind it. While the prompt shows, the
 * calling activity's window has no focus; when the user answers, the CryptoObject that
 * authenticate was given comes back (or an error code) on the given executor, and the window gets
 * its focus back, as with the real system prompt.
 */
@Implements(BiometricPrompt.class)
public class ShadowSystemBiometricPrompt {
    private static Session shown;

    @RealObject
    private BiometricPrompt realPrompt;

    private static final class Session {
        final BiometricPrompt.CryptoObject crypto;
        final Executor executor;
        final BiometricPrompt.AuthenticationCallback callback;
        final View decor;

        Session(BiometricPrompt.CryptoObject crypto, Executor executor,
                BiometricPrompt.AuthenticationCallback callback, View decor) {
            this.crypto = crypto;
            this.executor = executor;
            this.callback = callback;
            this.decor = decor;
        }
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        Context context = ReflectionHelpers.getField(realPrompt, "mContext");
        View decor = context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : null;
        Session session = new Session(crypto, executor, callback, decor);
        shown = session;
        setWindowFocus(decor, false);
        cancel.setOnCancelListener(() -> dismiss(session));
    }

    /**
     * The user answers the prompt that shows: errorCode null is a recognised biometric. Returns
     * false when no prompt shows.
     */
    public static boolean answer(Integer errorCode) {
        Session session = shown;
        if (session == null) {
            return false;
        }
        session.executor.execute(() -> {
            if (errorCode == null) {
                session.callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                        session.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            } else {
                session.callback.onAuthenticationError(errorCode, "error " + errorCode);
            }
        });
        dismiss(session);
        return true;
    }

    @Resetter
    public static void reset() {
        shown = null;
    }

    private static void dismiss(Session session) {
        if (shown == session) {
            shown = null;
            setWindowFocus(session.decor, true);
        }
    }

    private static void setWindowFocus(View decor, boolean hasFocus) {
        ViewRootImpl root = decor == null ? null : decor.getViewRootImpl();
        if (root != null) {
            ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(hasFocus);
        }
    }
}
