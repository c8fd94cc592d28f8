/*
 * Pads the activity's content view at the bottom by the on-screen keyboard (IME) height while the
 * window draws edge to edge, so content stays above the keyboard. install finds the content view,
 * sets the window flags, and registers an insets listener and an insets-animation callback; both
 * feed applyImeBottom, which adds the IME height to the padding captured at construction. While an
 * IME animation runs, the listener only records the target height and the animation callback
 * drives the padding frame by frame. When the last animation ends, the latest value is applied.
 * destroy detaches both hooks and restores the original padding.
 */
package com.tallanor.app;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

final class TallanorImeInsetsCoordinator {
    private static final int IME_TYPE = WindowInsetsCompat.Type.ime();

    private final Activity activity;
    private final View contentRoot;
    /**
     * Padding the view had at construction; every update adds the IME height to the bottom of
     * these, so repeated updates never accumulate.
     */
    private final int basePaddingLeft;
    private final int basePaddingTop;
    private final int basePaddingRight;
    private final int basePaddingBottom;

    /**
     * -1 means nothing applied yet; applied values are clamped to 0 or more, so the first
     * applyImeBottom call always sets padding, even for a height of 0.
     */
    private int appliedImeBottom = -1;
    /**
     * Latest IME height seen by the listener, kept while animations run so onEnd can fall back to
     * it.
     */
    private int pendingImeBottom = 0;
    /**
     * Number of IME animations between onPrepare and onEnd; while it is nonzero the listener
     * leaves padding to onProgress.
     */
    private int runningImeAnimations = 0;
    private boolean destroyed = false;

    private TallanorImeInsetsCoordinator(Activity activity, View contentRoot) {
        this.activity = activity;
        this.contentRoot = contentRoot;
        this.basePaddingLeft = contentRoot.getPaddingLeft();
        this.basePaddingTop = contentRoot.getPaddingTop();
        this.basePaddingRight = contentRoot.getPaddingRight();
        this.basePaddingBottom = contentRoot.getPaddingBottom();
    }

    /**
     * Returns null without touching the window when the content view cannot be found, so callers
     * must check the result.
     */
    static TallanorImeInsetsCoordinator install(Activity activity) {
        View contentRoot = activity.findViewById(Window.ID_ANDROID_CONTENT);
        if (contentRoot == null) {
            return null;
        }
        TallanorImeInsetsCoordinator coordinator = new TallanorImeInsetsCoordinator(activity, contentRoot);
        coordinator.install();
        return coordinator;
    }

    private void install() {
        enforceWindowPolicy();
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (view, insets) -> {
            pendingImeBottom = imeBottom(insets);
            if (runningImeAnimations == 0) {
                applyImeBottom(pendingImeBottom);
            }
            // Children receive the IME inset as zero and not visible, because this view already
            // absorbs it as padding.
            return withoutIme(insets);
        });
        // DISPATCH_MODE_STOP keeps these animation callbacks from being dispatched to child views.
        ViewCompat.setWindowInsetsAnimationCallback(
                contentRoot,
                new WindowInsetsAnimationCompat.Callback(
                        WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP
                ) {
                    @Override
                    public void onPrepare(WindowInsetsAnimationCompat animation) {
                        if (isImeAnimation(animation)) {
                            runningImeAnimations++;
                        }
                    }

                    @Override
                    public WindowInsetsCompat onProgress(
                            WindowInsetsCompat insets,
                            List<WindowInsetsAnimationCompat> runningAnimations
                    ) {
                        if (containsImeAnimation(runningAnimations)) {
                            applyImeBottom(imeBottom(insets));
                        }
                        return withoutIme(insets);
                    }

                    @Override
                    public void onEnd(WindowInsetsAnimationCompat animation) {
                        if (!isImeAnimation(animation)) {
                            return;
                        }
                        // Guards against going negative if onEnd arrives without a matching
                        // onPrepare.
                        if (runningImeAnimations > 0) {
                            runningImeAnimations--;
                        }
                        if (runningImeAnimations != 0) {
                            return;
                        }

                        // The final height is read again because it can differ from the last
                        // progress frame; if no root insets are available, the value last stored
                        // by the listener is used.
                        WindowInsetsCompat latestInsets = ViewCompat.getRootWindowInsets(contentRoot);
                        if (latestInsets != null) {
                            pendingImeBottom = imeBottom(latestInsets);
                        }
                        applyImeBottom(pendingImeBottom);
                        // Asks for a fresh insets pass now that no animation holds the padding.
                        ViewCompat.requestApplyInsets(contentRoot);
                    }
                }
        );
        // Triggers an initial dispatch so the padding reflects the current keyboard state
        // immediately.
        ViewCompat.requestApplyInsets(contentRoot);
    }

    void enforceWindowPolicy() {
        if (destroyed) {
            return;
        }
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Adjust-resize makes the IME inset reach the listener on every platform version; edge to
        // edge, the window itself does not resize, and the inset is applied as padding here.
        int softInputMode = window.getAttributes().softInputMode;
        // Clears only the adjust bits and sets resize, keeping the state bits; for example,
        // ADJUST_PAN with STATE_HIDDEN becomes ADJUST_RESIZE with STATE_HIDDEN.
        softInputMode = (softInputMode
                & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // Writes only on a change, since the activity calls this again on every resume.
        if (softInputMode != window.getAttributes().softInputMode) {
            window.setSoftInputMode(softInputMode);
        }
    }

    /**
     * Repeated calls return at once; afterwards, enforceWindowPolicy and applyImeBottom also do
     * nothing.
     */
    void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        ViewCompat.setWindowInsetsAnimationCallback(contentRoot, null);
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, null);
        contentRoot.setPadding(
                basePaddingLeft,
                basePaddingTop,
                basePaddingRight,
                basePaddingBottom
        );
    }

    private void applyImeBottom(int requestedBottom) {
        if (destroyed) {
            return;
        }
        // Skipping an unchanged value avoids a setPadding and relayout on every animation frame;
        // for example, a base bottom of 16 and an IME height of 300 give a bottom padding of 316.
        int normalizedBottom = Math.max(0, requestedBottom);
        if (appliedImeBottom == normalizedBottom) {
            return;
        }
        appliedImeBottom = normalizedBottom;
        contentRoot.setPadding(
                basePaddingLeft,
                basePaddingTop,
                basePaddingRight,
                basePaddingBottom + normalizedBottom
        );
    }

    private static int imeBottom(WindowInsetsCompat insets) {
        return insets.getInsets(IME_TYPE).bottom;
    }

    private static boolean isImeAnimation(WindowInsetsAnimationCompat animation) {
        return (animation.getTypeMask() & IME_TYPE) != 0;
    }

    private static boolean containsImeAnimation(List<WindowInsetsAnimationCompat> animations) {
        for (WindowInsetsAnimationCompat animation : animations) {
            if (isImeAnimation(animation)) {
                return true;
            }
        }
        return false;
    }

    private static WindowInsetsCompat withoutIme(WindowInsetsCompat insets) {
        return new WindowInsetsCompat.Builder(insets)
                .setInsets(IME_TYPE, Insets.NONE)
                .setVisible(IME_TYPE, false)
                .build();
    }
}
