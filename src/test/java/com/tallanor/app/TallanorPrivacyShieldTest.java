/*
 * Drives the privacy shield through the JS-facing calls that answer() dispatches and checks the
 * status each call reports. Every call carries the clientId and ownerEpoch captured by install(),
 * plus command, generation and request counters built by ids(). Tests change these fields to pose
 * as a foreign or out-of-order caller. Most tests idle the host 50 ms between a command and its
 * status check, because a release or show only takes effect once its frame commits. The later
 * tests drive the activity lifecycle, a screen-off broadcast and keyguard focus loss, and expect
 * the shield to come back as protected_native.
 */
package com.tallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class TallanorPrivacyShieldTest extends TallanorLaunchedApp {
    /**
     * Taken from the install answer and sent with every later call; one test shifts it by one for
     * a moment to pose as another client.
     */
    private long clientId;
    private long ownerEpoch;

    private JSONObject install() throws Exception {
        JSONObject installed = answer("installPrivacyShield", "{}");
        clientId = installed.getLongValue("clientId");
        ownerEpoch = installed.getLongValue("ownerEpoch");
        return installed;
    }

    /**
     * Returns the ID fields without surrounding braces, so each helper wraps them and can append
     * its own fields before closing.
     */
    private String ids(long commandId, long generation, long requestId) {
        return "\"clientId\":" + clientId + ",\"ownerEpoch\":" + ownerEpoch + ",\"commandId\":" + commandId
                + ",\"generation\":" + generation + ",\"requestId\":" + requestId;
    }

    private String status(long commandId, long generation, long requestId) throws Exception {
        return answer("getPrivacyShieldStatus", "{" + ids(commandId, generation, requestId) + "}").getString("status");
    }

    private String show(long commandId, long generation, long requestId) throws Exception {
        return answer("showPrivacyShield", "{" + ids(commandId, generation, requestId) + "}").getString("status");
    }

    private String release(long commandId, long generation, long requestId, boolean painted, String intent)
            throws Exception {
        // toJSONString turns a null intent into the JSON literal null, which is how one test sends
        // a missing intent.
        return answer("releasePrivacyShield", "{" + ids(commandId, generation, requestId)
                + ",\"safePagePainted\":" + painted + ",\"releaseIntent\":" + JSONObject.toJSONString(intent) + "}")
                .getString("status");
    }

    private JSONObject trusted(boolean active, long commandId, long generation, long requestId) throws Exception {
        return answer("setPrivacyShieldTrustedSession",
                "{\"active\":" + active + "," + ids(commandId, generation, requestId) + "}");
    }

    /**
     * Installs, releases at generation 1 (command 1, request 1) and lets the hide frame commit.
     */
    private void installAndRelease() throws Exception {
        install();
        release(1, 1, 1, true, "startup-safe");
        host.idleFor(50);
        // The status check uses command 2 because command 1 was the release, and reusing command 1
        // is answered blocked.
        assertEquals("released", status(2, 1, 1));
    }

    @Test
    public void appStartRequiresShieldBeforeAnyJs() {
        assertTrue(TallanorPrivacyShield.isShieldRequired(activity));
        assertTrue(shadowOf(host.application).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void installBindsModuleAndShowsShield() throws Exception {
        JSONObject installed = install();
        assertEquals("protected_native", installed.getString("status"));
        assertTrue(installed.getBooleanValue("protected"));
        assertTrue(ownerEpoch >= 1);
        assertEquals(TallanorPrivacyShield.getOwnerEpoch(activity), ownerEpoch);
        assertTrue(clientId > 0);
        assertEquals(TallanorPrivacyShield.getBoundClientId(activity), clientId);
    }

    @Test
    public void releaseAnswersReleasedOnceTheHideFrameCommits() throws Exception {
        install();
        // The hide frame has not committed yet, so the answer is blocked. Repeating the identical
        // command is accepted, answers the same until idling, and then reports released.
        assertEquals("blocked", release(1, 1, 1, true, "startup-safe"));
        assertEquals("blocked", release(1, 1, 1, true, "startup-safe"));
        host.idleFor(50);
        assertEquals("released", release(1, 1, 1, true, "startup-safe"));
        assertEquals("released", status(2, 1, 1));
    }

    @Test
    public void releaseNeedsAPaintedSafePageAndAnAllowedIntent() throws Exception {
        install();
        // Each of these releases misses one requirement: an intent outside the allowed set, no
        // intent, or an unpainted safe page. None of them releases, so status at generation 3
        // still reports protected_native.
        release(1, 1, 1, true, "other");
        release(2, 2, 2, true, null);
        release(3, 3, 3, false, "startup-safe");
        host.idleFor(50);
        assertEquals("protected_native", status(4, 3, 3));

        // resume-authorized is accepted, and so is unlock-ui-ready after a show at generation 5,
        // alongside startup-safe.
        release(5, 4, 4, true, "resume-authorized");
        host.idleFor(50);
        assertEquals("released", status(6, 4, 4));
        show(7, 5, 5);
        release(8, 6, 6, true, "unlock-ui-ready");
        host.idleFor(50);
        assertEquals("released", status(9, 6, 6));
    }

    @Test
    public void showAfterReleaseProtectsOnceItsFrameCommits() throws Exception {
        installAndRelease();
        // show answers failed at once while the release still stands; status reports
        // protected_native only after its frame commits.
        assertEquals("failed", show(3, 2, 2));
        host.idleFor(50);
        assertEquals("protected_native", status(4, 2, 2));
    }

    @Test
    public void commandsFromAnotherSessionOrOutOfOrderAreBlocked() throws Exception {
        installAndRelease();
        long boundClient = clientId;
        // A client id one past the bound one, or an owner epoch one past the current one, is
        // blocked. Both are restored so the later checks use the real session.
        clientId = boundClient + 1;
        assertEquals("blocked", status(3, 1, 1));
        clientId = boundClient;
        ownerEpoch++;
        assertEquals("blocked", status(3, 1, 1));
        ownerEpoch--;

        // Traced from the asserts: generation 0 after a release at generation 1 is blocked;
        // command 1 after command 2 is blocked, while status may repeat 2; show may not reuse
        // command 2; a release with request 0 is blocked.
        assertEquals("blocked", show(3, 0, 5));
        assertEquals("blocked", status(1, 1, 1));
        assertEquals("released", status(2, 1, 1));
        assertEquals("blocked", show(2, 1, 1));
        assertEquals("blocked", release(3, 1, 0, true, "startup-safe"));
    }

    @Test
    public void statusRepeatsTheCurrentRequestAndShowFollowsTheLastRelease() throws Exception {
        installAndRelease();
        // Status must repeat the current generation and request (1, 1). Show needs generation 2
        // together with request 2; generation 1 with request 2 is blocked.
        assertEquals("blocked", status(3, 1, 0));
        assertEquals("blocked", status(3, 2, 1));
        assertEquals("blocked", show(3, 1, 2));
        assertEquals("failed", show(3, 2, 2));
    }

    @Test
    public void trustedSessionNeedsAReleaseAndItsLeaseRunsOut() throws Exception {
        install();
        // The trusted session is refused before any release has taken effect.
        assertFalse(trusted(true, 1, 0, 0).getBooleanValue("trusted"));
        release(2, 1, 1, true, "startup-safe");
        host.idleFor(50);

        JSONObject on = trusted(true, 3, 1, 2);
        assertTrue(on.getBooleanValue("trusted"));
        assertFalse(on.getBooleanValue("required"));
        // 61 s of idling outlasts the trusted lease, so the next inactive call reports it
        // interrupted and the shield required again.
        host.idleFor(61_000);
        JSONObject off = trusted(false, 4, 1, 2);
        assertFalse(off.getBooleanValue("trusted"));
        assertTrue(off.getBooleanValue("required"));
        assertTrue(off.getBooleanValue("trustedInterrupted"));
        assertEquals("protected_native", off.getString("status"));
    }

    @Test
    public void backgroundRequiresShieldAndResumeTellsJs() throws Exception {
        installAndRelease();
        host.controller.pause();
        host.idleFor(50);
        assertEquals("protected_native", status(3, 1, 1));
        // Expects exactly one event, made of its name, a space and then JSON; the text after the
        // first space is parsed.
        host.controller.stop().restart().resume();
        assertEquals(1, events.size());
        JSONObject event = JSONObject.parseObject(events.get(0).substring(events.get(0).indexOf(' ') + 1));
        assertTrue(events.get(0).startsWith("tallanorPrivacyShieldResumeRequired "));
        assertEquals(clientId, event.getLongValue("clientId"));
        assertEquals(ownerEpoch, event.getLongValue("ownerEpoch"));
        assertTrue(event.getBooleanValue("backgroundConfirmed"));
    }

    @Test
    public void userLeaveDefersTheShieldToStop() throws Exception {
        installAndRelease();
        // Resuming straight after a user-leave keeps the released state. Left paused, it reports
        // ready, and only stop brings protected_native.
        host.controller.userLeaving().pause().resume();
        host.idleFor(50);
        assertEquals("released", status(3, 1, 1));

        host.controller.userLeaving().pause();
        host.idleFor(50);
        assertEquals("ready", status(4, 1, 1));
        host.controller.stop();
        host.idleFor(50);
        assertEquals("protected_native", status(5, 1, 1));
    }

    @Test
    public void screenOffAndFocusLostToKeyguardShowShield() throws Exception {
        installAndRelease();
        host.application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idleFor(50);
        assertEquals("protected_native", status(3, 1, 1));

        release(4, 2, 2, true, "resume-authorized");
        host.idleFor(50);
        assertEquals("released", status(5, 2, 2));
        // Once the keyguard is marked locked, losing window focus brings the shield back, as
        // screen-off does.
        shadowOf(host.application.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        host.controller.windowFocusChanged(false);
        host.idleFor(50);
        assertEquals("protected_native", status(6, 2, 2));
    }
}
