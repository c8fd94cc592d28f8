package com.tallanor.standin;

import android.os.Build;
import android.view.Choreographer;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the renderer's frame commits: under Robolectric no frame is drawn, so a frame-commit
 * callback would never fire. Here it runs on the next Choreographer frame.
 */
@Implements(ViewTreeObserver.class)
public class ShadowFrameCommitViewTreeObserver {
    @Implementation(minSdk = Build.VERSION_CODES.Q)
    protected void registerFrameCommitCallback(Runnable callback) {
        Choreographer.getInstance().postFrameCallback(frameTimeNanos -> callback.run());
    }
}
