/*
 * Plays an input file against the app under Robolectric and prints what happens to stdout. main
 * passes the file path through a system property, runs only play through JUnit, and exits 0 on
 * success or 1 after printing the failure traces. play launches the app through TallanorHost, then
 * handles the lines in order: lines starting with @ go to act, the others go to call, and a line
 * that fails prints skipped without ending the run. After every line the main looper runs for
 * LINE_MS, and the app's new log lines are printed.
 */
package com.tallanor.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tallanor.standin.ShadowSystemBiometricPrompt;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: runs the app under Robolectric, its host here, and plays the JS layer, the system
 * and the user from an input file, one line at a time (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class TallanorHostStart {
    /**
     * JUnit creates the class itself and calls play with no arguments, so main hands over the
     * input path under this property name.
     */
    private static final String INPUT = "tallanor.start.input";
    /**
     * Inputs come apart, as on a phone: each line is followed by this much time on the main
     * looper, in which the frames that it asked for are drawn.
     */
    private static final long LINE_MS = 200L;

    private TallanorHost host;
    /**
     * Set by stop and leave and cleared by resume, which must restart a stopped activity before
     * resuming it.
     */
    private boolean stopped = false;
    /**
     * Set by the permission, alarm and boot actions, so notifications and alarms are printed once,
     * after that line's LINE_MS has run.
     */
    private boolean printPosted = false;
    /**
     * Index into ShadowLog's list of all logs so far; every item before it has already been looked
     * at, so each log line prints at most once.
     */
    private int printedLogs = 0;

    public static void main(String[] args) {
        System.setProperty(INPUT, args[0]);
        Result result = new JUnitCore().run(Request.method(TallanorHostStart.class, "play"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // play catches the exceptions a line throws, so a nonzero exit comes from launching the
        // app, reading the file or printing the output.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        host = new TallanorHost((name, params) ->
                System.out.println("event " + name + " " + JSON.toJSONString(params)));
        printLogs();
        for (String line : Files.readAllLines(Paths.get(System.getProperty(INPUT)))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                if (line.startsWith("@")) {
                    // Splitting on runs of whitespace gives the action and its arguments: "@sensor
                    // error 10" becomes [sensor, error, 10].
                    act(line.substring(1).split("\\s+"));
                } else {
                    // The limit of 2 keeps spaces inside the JSON: "getKey {"reason": "Unlock"}"
                    // splits into the name and the whole JSON text.
                    call(line.split("\\s+", 2));
                }
            } catch (Exception failure) {
                // Bad JSON, an unknown method or action, a missing argument and an exception from
                // the module all end up here, and the next line still runs.
                System.out.println("skipped: " + failure);
            }
            // The frames and posted work that the line asked for run before its output is printed.
            host.idleFor(LINE_MS);
            printLogs();
            if (printPosted) {
                printPosted();
                printPosted = false;
            }
        }
    }

    /**
     * `<method> <json>`: an answer is printed when the callback gets it.
     */
    private void call(String[] line) throws Exception {
        String name = line[0];
        JSONObject request = line.length > 1 ? JSON.parseObject(line[1]) : new JSONObject();
        if (!host.call(name, request, data -> System.out.println(name + " -> " + JSON.toJSONString(data)))) {
            // The one-parameter methods take no callback, so this is the line's only output.
            System.out.println(name + " -> no answer");
        }
    }

    /**
     * `@<action> [arg]`: something the system or the user does.
     */
    private void act(String[] action) throws Exception {
        switch (action[0]) {
            case "resume":
                if (stopped) {
                    host.controller.restart();
                    stopped = false;
                }
                host.controller.resume();
                break;
            case "pause":
                host.controller.pause();
                break;
            case "stop":
                host.controller.stop();
                stopped = true;
                break;
            case "destroy":
                host.controller.destroy();
                break;
            case "leave":
                // Chains the callbacks an app gets when the user leaves it: onUserLeaveHint, then
                // pause and stop.
                host.controller.userLeaving().pause().stop();
                stopped = true;
                break;
            case "focus":
                // Any argument other than true, in any case, counts as false; a missing argument
                // throws, and the line is skipped.
                host.controller.windowFocusChanged(Boolean.parseBoolean(action[1]));
                break;
            case "screen-off":
                host.application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                break;
            case "wait":
                host.idleFor(Long.parseLong(action[1]));
                break;
            case "ime":
                List<Integer> frames = host.ime(Integer.parseInt(action[1]));
                System.out.println("content root bottom padding "
                        + host.controller.get().findViewById(android.R.id.content).getPaddingBottom()
                        + " (frames " + frames + ")");
                break;
            case "sensor":
                // "@sensor ok" answers with a recognised finger (null); any other word needs a
                // third part, the error code, as in "@sensor error 10".
                if (!ShadowSystemBiometricPrompt.answer("ok".equals(action[1]) ? null : Integer.valueOf(action[2]))) {
                    throw new IllegalStateException("no biometric prompt shows");
                }
                break;
            case "biometric":
                host.biometric(action[1]);
                break;
            case "permission":
                host.answerPermission("grant".equals(action[1]));
                printPosted = true;
                break;
            case "alarm":
                if (!host.fireAlarm()) {
                    throw new IllegalStateException("no alarm is set");
                }
                printPosted = true;
                break;
            case "boot":
                host.boot();
                printPosted = true;
                break;
            default:
                throw new IllegalArgumentException("unknown action @" + action[0]);
        }
    }

    /**
     * Prints the notifications that are posted and the alarms that are set.
     */
    private void printPosted() {
        for (StatusBarNotification posted
                : host.application.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification " + posted.getId()
                    + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " icon=" + host.application.getResources()
                            .getResourceEntryName(notification.getSmallIcon().getResId()));
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(host.application.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            System.out.println("alarm set for " + alarm.getTriggerAtMs());
        }
    }

    /**
     * Prints the app's own new log lines (its Tallanor… tags).
     */
    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printedLogs < logs.size(); printedLogs++) {
            ShadowLog.LogItem item = logs.get(printedLogs);
            // Only tags that start with Tallanor are printed, but the index still moves past every
            // item.
            if (item.tag.startsWith("Tallanor")) {
                System.out.println("log " + item.tag + " " + item.msg);
            }
        }
    }
}
