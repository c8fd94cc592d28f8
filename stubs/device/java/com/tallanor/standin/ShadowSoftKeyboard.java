package com.tallanor.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.os.Build;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.WindowInsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's soft keyboard: Robolectric's window manager has no IME window, so each
 * insets state that it hands a window lacks the keyboard. While the keyboard shows, its inset
 * source (the bottom of the display, of the given height) is kept in every state a window gets.
 */
@Implements(value = InsetsController.class, minSdk = Build.VERSION_CODES.R)
public class ShadowSoftKeyboard {
    private static int height = 0;

    @RealObject
    private InsetsController realController;

    /**
     * The keyboard shows with that height; 0 hides it. The host then hands the window a new state.
     */
    public static void setHeight(int keyboardHeight) {
        height = keyboardHeight;
    }

    @Resetter
    public static void reset() {
        height = 0;
    }

    @Implementation
    protected boolean onStateChanged(InsetsState state) {
        InsetsState withKeyboard = new InsetsState(state, true);
        Rect display = withKeyboard.getDisplayFrame();
        withKeyboard.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
                .setFrame(display.left, display.bottom - height, display.right, display.bottom)
                .setVisible(height > 0);
        return reflector(Real.class, realController).onStateChanged(withKeyboard);
    }

    @ForType(InsetsController.class)
    interface Real {
        @Direct
        boolean onStateChanged(InsetsState state);
    }
}
