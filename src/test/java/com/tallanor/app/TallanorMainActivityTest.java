/*
 * Checks the launcher activity's window behaviour through TallanorHost: how long the splash holds
 * back the first draw, the action bar and soft input mode on resume, and how the keyboard's height
 * becomes padding on the content root.
 */
package com.tallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class TallanorMainActivityTest extends TallanorLaunchedApp {
    private boolean splashKept() {
        // A kept splash cancels the draw of the frame.
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // dispatchOnPreDraw returns true when a listener cancels the draw.
        return observer.dispatchOnPreDraw();
    }

    @Test
    public void splashStaysUntilJsMarksContentReady() throws Exception {
        assertTrue(splashKept());
        // markLaunchContentReady takes no callback, so call returns false; its cycleId appears in
        // the log line checked below.
        assertFalse(host.call("markLaunchContentReady", JSONObject.parseObject("{\"cycleId\":\"c7\"}"), null));
        assertFalse(splashKept());
        assertEquals("splash_system_release cycle=c7",
                ShadowLog.getLogsForTag("TallanorRuntimeCycle").get(1).msg);
    }

    @Test
    public void splashGoesAfterTenSecondsWithoutContent() {
        // The splash still holds at 9 s and is gone by 10.1 s.
        host.idleFor(9_000);
        assertTrue(splashKept());
        host.idleFor(1_100);
        assertFalse(splashKept());
    }

    @Test
    public void actionBarThatShowsIsHiddenOnResume() {
        TallanorMainActivity main = (TallanorMainActivity) activity;
        Toolbar toolbar = new Toolbar(main);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(toolbar);
        main.setSupportActionBar(toolbar);
        assertTrue(main.getSupportActionBar().isShowing());
        host.controller.pause().resume();
        assertFalse(main.getSupportActionBar().isShowing());
    }

    @Test
    public void imeHeightBecomesContentPaddingFrameByFrameAndLeavesChildren() {
        View contentRoot = activity.findViewById(android.R.id.content);
        int[] childIme = {-1};
        View child = new View(activity);
        child.setOnApplyWindowInsetsListener((view, insets) -> {
            childIme[0] = insets.getInsets(WindowInsets.Type.ime()).bottom;
            return insets;
        });
        ((ViewGroup) contentRoot).addView(child);

        // Showing 300 px over four frames pads the content root by 300 * 1/4 = 75, then 150, 225
        // and 300, while the child's insets carry an IME height of 0.
        assertEquals(List.of(75, 150, 225, 300), host.ime(300));
        assertEquals(300, contentRoot.getPaddingBottom());
        assertEquals(0, childIme[0]);
        // Hiding runs from 300 to 0: 300 + (0 - 300) * 1/4 = 225, then 150, 75 and 0.
        assertEquals(List.of(225, 150, 75, 0), host.ime(0));

        host.ime(300);
        // Destroying the activity while the keyboard shows resets the padding to 0.
        host.controller.pause().stop().destroy();
        assertEquals(0, contentRoot.getPaddingBottom());
    }

    @Test
    public void resumeKeepsAdjustResize() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Resume sets the adjust bits back to ADJUST_RESIZE after they were changed to
        // ADJUST_NOTHING.
        host.controller.pause().resume();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }
}
