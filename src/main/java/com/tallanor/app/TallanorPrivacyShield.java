/*
 * Keeps an opaque, paper-coloured panel window over one owner activity so that its content is
 * covered while the app is paused, stopped, screen-off, or waiting for a client release. All state
 * is static: one weakly held owner activity, a shield view added through WindowManager on the
 * owner's window token, and a ShieldWindowState. That state moves to a pending value on each alpha
 * change and to VISIBLE or HIDDEN only after a frame-commit callback confirms it. While a change
 * is pending, the owner's window and decor alpha are forced to 0; the fallbacks are moving the
 * task to back, then finishing it. Lifecycle callbacks, a screen-off receiver and a focus listener
 * mark protection as required and show the shield, while client commands pass acceptCommand's
 * session, epoch and ordering checks before they may show it, release it or open the 60-second
 * trusted system UI lease.
 */
package com.tallanor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TallanorPrivacyShield {
    private static final String LOG_TAG = "TallanorPrivacyShield";
    /**
     * Result strings returned by the public entry points. protected_task_backgrounded is reported
     * when the owner's task was moved to back and is not in the foreground, in place of a covering
     * window. released_safe_owner differs from released only in that the window reached
     * HIDDEN_SAFE_OWNER rather than a frame-confirmed HIDDEN.
     */
    public static final String RESULT_BLOCKED = "blocked";
    public static final String RESULT_FAILED = "failed";
    public static final String RESULT_PROTECTED_NATIVE = "protected_native";
    public static final String RESULT_PROTECTED_OWNER_WINDOW = "protected_owner_window";
    public static final String RESULT_PROTECTED_TASK = "protected_task_backgrounded";
    public static final String RESULT_READY = "ready";
    public static final String RESULT_RELEASED = "released";
    public static final String RESULT_RELEASED_SAFE_OWNER = "released_safe_owner";

    private static final String SHIELD_TITLE = "TallanorPrivacyShieldWindow";
    /**
     * How long a trusted system UI grant stays valid; if the flag is still set when the delayed
     * check fires 60,000 ms later, the grant is revoked and the shield is shown again.
     */
    private static final long TRUSTED_SYSTEM_UI_LEASE_MS = 60_000L;
    /**
     * Used both as the shield view's background and as the task description background, so the
     * covering window and the recents task colour match.
     */
    private static final int PAPER_BACKGROUND_COLOR = Color.rgb(249, 246, 241);
    /**
     * Makes registration one-time per process: initialize and every install call both installers,
     * and compareAndSet lets only the first call through.
     */
    private static final AtomicBoolean SCREEN_RECEIVER_INSTALLED = new AtomicBoolean(false);
    private static final AtomicBoolean LIFECYCLE_CALLBACKS_INSTALLED = new AtomicBoolean(false);
    /**
     * Main-looper handler used only to post the delayed lease check.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final TallanorPrivacyTransitionPolicy TRANSITION_POLICY =
        new TallanorPrivacyTransitionPolicy();
    private static BroadcastReceiver screenOffReceiver;
    /**
     * Activity and view references are weak so these static fields do not keep a destroyed
     * activity alive; get() returning null is treated the same as having no owner, candidate or
     * shield.
     */
    private static WeakReference<Activity> ownerActivity = new WeakReference<>(null);
    /**
     * A candidate that appeared while another usable owner existed; it is installed when the
     * current owner is destroyed.
     */
    private static WeakReference<Activity> pendingOwnerActivity = new WeakReference<>(null);
    /**
     * The activity whose recents screenshot was turned off on API 33+; deferring the shield until
     * stop is only allowed for this activity.
     */
    private static WeakReference<Activity> recentsSnapshotDisabledActivity = new WeakReference<>(null);
    /**
     * Decor that currently holds windowFocusListener, kept so the listener can be removed from the
     * same view later.
     */
    private static WeakReference<View> ownerDecor = new WeakReference<>(null);
    private static WeakReference<View> shieldView = new WeakReference<>(null);
    /**
     * Decor still waiting for a window token, paired with shieldAttachListener;
     * prepareShieldWindow runs again when it attaches.
     */
    private static WeakReference<View> shieldAttachDecor = new WeakReference<>(null);
    /**
     * The manager, params and token the shield view was added with. shieldLayoutParams is replaced
     * with a fresh copy only after each successful add or update, so its alpha is the last value
     * the window manager accepted.
     */
    private static WindowManager shieldWindowManager;
    private static WindowManager.LayoutParams shieldLayoutParams;
    private static View.OnAttachStateChangeListener shieldAttachListener;
    private static ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener;
    /**
     * Listener that re-arms a pending frame-commit wait once the shield view attaches; paired with
     * shieldFrameAttachView.
     */
    private static View.OnAttachStateChangeListener shieldFrameAttachListener;
    private static IBinder shieldWindowToken;

    /**
     * shieldRequired means the owner must be protected; it is set by pause, stop, screen off,
     * destruction and show commands. shieldVisibleRequested is the direction last asked of the
     * window itself. Both must be false before the trusted system UI can be entered.
     */
    private static volatile boolean shieldRequired = false;
    private static volatile boolean shieldVisibleRequested = false;
    /**
     * trustedSystemUiActive suspends automatic showing while a system sheet holds focus.
     * trustedSystemUiInterrupted records that a grant ended through stop, keyguard, screen off or
     * lease expiry rather than through an off command.
     */
    private static volatile boolean trustedSystemUiActive = false;
    private static volatile boolean trustedSystemUiInterrupted = false;
    /**
     * Advanced on each grant and each cancel; a delayed lease check only acts if the id it
     * captured is still current.
     */
    private static long trustedSystemUiLeaseId = 0L;
    /**
     * False until the owner decor gains window focus after the listener is attached; focus changes
     * before that are not treated as real focus transitions.
     */
    private static volatile boolean ownerHasReachedWindowFocus = false;
    private static WeakReference<View> shieldFrameAttachView = new WeakReference<>(null);
    /**
     * Advanced for every pending transition, for hidden attaches and on each client bind.
     * Frame-commit callbacks compare it with the id they captured, so a callback from an older
     * transition does nothing.
     */
    private static long shieldTransitionId = 0L;
    /**
     * lifecycleResumeGeneration counts pauses from the foreground, and lifecyclePausedAtEpochMs is
     * the wall-clock time of the latest such pause. lifecycleStoppedGeneration takes the resume
     * generation once that pause reaches stop. Equal values mean the last pause reached stop: for
     * example, a pause that raises the generation to 4 while stopped stays at 3 has not reached
     * stop.
     */
    private static long lifecycleResumeGeneration = 0L;
    private static long lifecyclePausedAtEpochMs = 0L;
    private static long lifecycleStoppedGeneration = 0L;

    // 所有保护命令都必须携带当前 Activity 的绑定会话。
    private static long ownerEpoch = 0L;
    /**
     * Whether a client session is bound, and its id; commands carrying any other client id are
     * rejected until a new bind replaces it.
     */
    private static boolean clientSessionBound = false;
    private static long boundClientId = 0L;
    /**
     * DETACHED has no window. The pending values mean an alpha change was applied but its frame is
     * not confirmed. HIDDEN_SAFE_OWNER is a hide accepted without frame confirmation. UNKNOWN
     * follows a failed update or removal, and shieldMatchesOwnerToken refuses to reuse a window in
     * that state.
     */
    private enum ShieldWindowState {
        DETACHED,
        HIDDEN_PENDING,
        HIDDEN_SAFE_OWNER,
        HIDDEN,
        VISIBLE_PENDING,
        VISIBLE,
        UNKNOWN
    }

    private static volatile ShieldWindowState shieldWindowState =
        ShieldWindowState.DETACHED;
    /**
     * Tracks one activity whose content is hidden, the alpha values it had before, and which of
     * the two alpha changes are in effect, so restoreOwnerContent can put back the exact previous
     * values.
     */
    private static WeakReference<Activity> suppressedOwnerActivity =
        new WeakReference<>(null);
    private static float ownerWindowAlphaBeforeSuppression = 1f;
    private static float ownerDecorAlphaBeforeSuppression = 1f;
    private static boolean ownerWindowAlphaSuppressed = false;
    private static boolean ownerDecorAlphaSuppressed = false;
    /**
     * ownerTaskBackgrounded is set when moveTaskToBack succeeded as a last resort; together with
     * ownerForeground false it counts as protection. ownerForeground is true from start, resume or
     * focus until pause or stop.
     */
    private static boolean ownerTaskBackgrounded = false;
    private static boolean ownerForeground = false;
    /**
     * Set when a pause was allowed to postpone showing the shield until stop; while it is set,
     * showRequiredShield and requireShield leave the window alone.
     */
    private static volatile boolean deferShieldVisibilityUntilStopped = false;
    /**
     * Latest command accepted so far, compared by acceptCommand; reset to zero on every new owner
     * or client session.
     */
    private static long latestCommandId = 0L;
    private static long latestGeneration = 0L;
    private static long latestRequestId = 0L;
    private static String latestCommandKind = "";
    // 最近一次 release 的代次；不晚于它的 show 会被拒绝。
    private static long latestReleaseGeneration = -1L;

    private TallanorPrivacyShield() {}

    /**
     * Marks protection as required and visible before any activity exists, then installs the
     * process-wide hooks; a null application does nothing. The first candidate activity is then
     * adopted through the lifecycle callbacks.
     */
    public static void initialize(Application application) {
        if (application == null) {
            return;
        }
        shieldRequired = true;
        shieldVisibleRequested = true;
        installLifecycleCallbacks(application);
        installScreenOffReceiver(application.getApplicationContext());
    }

    /**
     * Makes the activity the owner, sets up its shield and returns the current result. An activity
     * that is finishing or destroyed fails; calls off the main thread are blocked because the
     * later steps touch views and windows.
     */
    public static String install(Activity activity) {
        if (!isActivityUsable(activity)) {
            return RESULT_FAILED;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 非主线程不能执行 View 或 WindowManager 操作。
            return RESULT_BLOCKED;
        }
        // Only one owner at a time: a different owner that is still usable blocks this install,
        // while an unusable one first has its shield window torn down.
        Activity previousOwner = ownerActivity.get();
        if (previousOwner != null && previousOwner != activity) {
            if (isActivityUsable(previousOwner)) {
                return RESULT_BLOCKED;
            }
            destroyOwnerWindow(previousOwner);
        }
        // A new owner starts a new epoch and drops the bound client, command ordering, any trusted
        // system UI grant and the lifecycle generations, so commands issued for the previous owner
        // no longer match. Reinstalling the same activity keeps all of these.
        if (previousOwner != activity) {
            ownerEpoch = nextPositive(ownerEpoch);
            clientSessionBound = false;
            boundClientId = 0L;
            resetCommandOrdering();
            trustedSystemUiActive = false;
            trustedSystemUiInterrupted = false;
            ownerForeground = false;
            ownerTaskBackgrounded = false;
            deferShieldVisibilityUntilStopped = false;
            TRANSITION_POLICY.clearExplicitUserLeave();
            lifecycleResumeGeneration = 0L;
            lifecyclePausedAtEpochMs = 0L;
            lifecycleStoppedGeneration = 0L;
        }
        ownerActivity = new WeakReference<>(activity);
        // Being installed satisfies a pending candidate registration for the same activity.
        if (pendingOwnerActivity.get() == activity) {
            pendingOwnerActivity = new WeakReference<>(null);
        }
        // Task presentation and hooks come first. The window is then prepared, synchronously
        // because install runs on the main thread, before the focus listener is attached and the
        // required shield is shown. As a result, showRequiredShield finds a window when the decor
        // already has a token.
        configureSystemTaskPresentation(activity);
        installLifecycleCallbacks(activity.getApplication());
        installScreenOffReceiver(activity.getApplicationContext());
        prepareShieldWindow(activity);
        attachWindowFocusListener(activity);
        showRequiredShield(activity);
        trace(activity, "install");
        return currentResult();
    }

    // 绑定客户端会话：更旧的 client 被拒绝，相同 client 幂等返回当前结果，
    // 新 client 开启新纪元并立即显示保护窗。
    public static String bindClientSession(Activity activity, long clientId) {
        // Client ids must be positive, because 0 is the unbound value.
        if (clientId <= 0L) {
            return RESULT_BLOCKED;
        }
        // install also enforces the main-thread and single-owner rules; its blocked or failed
        // result is returned unchanged when this activity did not end up as owner.
        String install = install(activity);
        if (!isOwner(activity) || RESULT_BLOCKED.equals(install)) {
            return install;
        }
        // With a client already bound, a smaller id is refused and the same id is an idempotent
        // repeat. For example, with client 5 bound, 4 is blocked, 5 returns the current result,
        // and 6 starts a new session.
        if (clientSessionBound) {
            if (clientId < boundClientId) {
                return RESULT_BLOCKED;
            }
            if (clientId == boundClientId) {
                return currentResult();
            }
        }
        // A new session starts a new epoch and clears command ordering, so every command prepared
        // for the earlier client fails the epoch check.
        ownerEpoch = nextPositive(ownerEpoch);
        resetCommandOrdering();
        // Advancing the transition id makes any frame-commit callback still pending from before
        // the bind ignore itself.
        shieldTransitionId = nextPositive(shieldTransitionId);
        clientSessionBound = true;
        boundClientId = clientId;
        // 新会话开始时保护窗必须可见。
        shieldRequired = true;
        shieldVisibleRequested = true;
        deferShieldVisibilityUntilStopped = false;
        return showShieldNow(activity, "client_session_bound");
    }

    /**
     * Returns -1 for any activity that is not the owner; install makes the owner's epoch positive,
     * so callers can tell a stale activity apart.
     */
    public static long getOwnerEpoch(Activity activity) {
        return isOwner(activity) ? ownerEpoch : -1L;
    }

    /**
     * Also -1 while no session is bound.
     */
    public static long getBoundClientId(Activity activity) {
        return isOwner(activity) && clientSessionBound ? boundClientId : -1L;
    }

    public static boolean isShieldRequired(Activity activity) {
        return isOwner(activity) && shieldRequired;
    }

    public static boolean wasTrustedSystemUiInterrupted(Activity activity) {
        return isOwner(activity) && trustedSystemUiInterrupted;
    }

    public static boolean isTrustedSystemUiActive(Activity activity) {
        return isOwner(activity) && trustedSystemUiActive;
    }

    /**
     * Synchronized on the class like acceptCommand, so a reset cannot interleave with a command
     * check. latestReleaseGeneration goes back to -1, so a show with generation 0 passes the
     * release check again.
     */
    private static synchronized void resetCommandOrdering() {
        latestCommandId = 0L;
        latestGeneration = 0L;
        latestRequestId = 0L;
        latestCommandKind = "";
        latestReleaseGeneration = -1L;
    }

    private static boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Only two hard-coded activity class names, compared exactly, can become owner automatically;
     * subclasses do not match.
     */
    private static boolean isPrivacyOwnerCandidate(Activity activity) {
        if (!isActivityUsable(activity)) {
            return false;
        }
        String name = activity.getClass().getName();
        return "com.tallanor.app.TallanorMainActivity".equals(name)
            || "io.dcloud.PandoraEntryActivity".equals(name);
    }

    /**
     * Called from lifecycle callbacks. While protection is required, a candidate activity becomes
     * owner at once if the current owner is gone or unusable; otherwise it is remembered as
     * pending.
     */
    private static void adoptRequiredOwner(Activity activity) {
        if (!shieldRequired || !isPrivacyOwnerCandidate(activity)) {
            return;
        }
        Activity previous = ownerActivity.get();
        if (previous == activity) {
            return;
        }
        if (isActivityUsable(previous)) {
            // 已有可用 owner 时只记录候选者，待旧 owner 销毁后再接管。
            pendingOwnerActivity = new WeakReference<>(activity);
            return;
        }
        install(activity);
    }

    /**
     * Registers one callback set for the whole application. On API 29+ both the pre and the
     * regular callbacks fire, so the pause and stop handlers run twice per transition and must
     * tolerate repeats. Older versions call only the regular callbacks.
     */
    private static void installLifecycleCallbacks(Application application) {
        if (!LIFECYCLE_CALLBACKS_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                // Applied at pre-create and again at create, so it is set whichever of the two
                // callbacks this API level delivers.
                configureSystemTaskPresentation(activity);
                adoptRequiredOwner(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                configureSystemTaskPresentation(activity);
                adoptRequiredOwner(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                TallanorPrivacyShield.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                TallanorPrivacyShield.onActivityResumed(activity);
            }

            @Override
            public void onActivityPrePaused(Activity activity) {
                TallanorPrivacyShield.onActivityPaused(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                TallanorPrivacyShield.onActivityPaused(activity);
            }

            @Override
            public void onActivityPreStopped(Activity activity) {
                TallanorPrivacyShield.onActivityStopped(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                TallanorPrivacyShield.onActivityStopped(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                TallanorPrivacyShield.onActivityDestroyed(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Sets the recents task label and background colour for any activity, owner or not. On API 33+
     * it also turns off the recents screenshot and records the activity. Failures are logged and
     * swallowed; a failed screenshot change clears the record, so deferral is refused for that
     * activity.
     */
    private static void configureSystemTaskPresentation(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            CharSequence appLabel = activity.getApplicationInfo()
                .loadLabel(activity.getPackageManager());
            // A null label falls back to a fixed string.
            String label = appLabel == null ? "安言" : appLabel.toString();
            // API 33 起使用 TaskDescription.Builder，低版本使用兼容构造；两者都只设置标签与纯色背景。
            ActivityManager.TaskDescription taskDescription;
            // The builder comes from TallanorPrivacyShieldApi, whose class carries the TIRAMISU
            // target annotation; this branch is only reached at that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                TallanorPrivacyShieldApi.ensureTaskDescriptionApi();
                taskDescription = TallanorPrivacyShieldApi.newTaskDescriptionBuilder()
                    .setLabel(label)
                    .setBackgroundColor(PAPER_BACKGROUND_COLOR)
                    .build();
            } else {
                @SuppressWarnings("deprecation")
                ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(
                    label,
                    null,
                    PAPER_BACKGROUND_COLOR
                );
                taskDescription = description;
            }
            activity.setTaskDescription(taskDescription);
            Log.i(LOG_TAG, "system_task_background_configured color=fff9f6f1");
        } catch (RuntimeException error) {
            Log.e(LOG_TAG, "system_task_background_configure_failed type=" +
                error.getClass().getSimpleName());
        }

        // setRecentsScreenshotEnabled exists from API 33, so older versions stop after the task
        // description.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        try {
            // Android 13 起关闭最近任务快照；它不替代自绘保护窗口。
            activity.setRecentsScreenshotEnabled(false);
            recentsSnapshotDisabledActivity = new WeakReference<>(activity);
            Log.i(LOG_TAG, "system_task_snapshot_disabled activity=" +
                activity.getClass().getName());
        } catch (RuntimeException error) {
            if (recentsSnapshotDisabledActivity.get() == activity) {
                recentsSnapshotDisabledActivity = new WeakReference<>(null);
            }
            Log.e(LOG_TAG, "system_task_snapshot_disable_failed type=" +
                error.getClass().getSimpleName());
        }
    }

    /**
     * Adopts the activity if it qualifies, marks the owner as foreground, and shows the shield if
     * protection is still required. Non-owners only pass through adoption and the guarded show.
     */
    public static void onActivityStarted(Activity activity) {
        adoptRequiredOwner(activity);
        if (isOwner(activity)) {
            ownerForeground = true;
            ownerTaskBackgrounded = false;
        }
        showRequiredShield(activity);
        trace(activity, "activity_started");
    }

    public static void onUserLeaveHint(Activity activity) {
        // onUserLeaveHint 早于 onPause，只记录显式离开事实，不直接显示保护窗。
        if (!isOwner(activity) || !ownerForeground) {
            return;
        }
        // Ignored unless the owner is in the foreground. The mark is kept in the transition policy
        // and is cleared again at resume, stop, destruction and screen off.
        TRANSITION_POLICY.recordExplicitUserLeave();
        trace(activity, "explicit_user_leave_hint");
    }

    /**
     * Resume is where a cancelled deferral is detected and where the client is told that
     * protection is still needed.
     */
    public static void onActivityResumed(Activity activity) {
        adoptRequiredOwner(activity);
        if (isOwner(activity)) {
            TRANSITION_POLICY.clearExplicitUserLeave();
            // For example, a pause that moved the resume generation to 5 while the stopped
            // generation stays at 4 takes this branch; had stop run, both would be 5.
            if (deferShieldVisibilityUntilStopped && lifecycleStoppedGeneration !=
                lifecycleResumeGeneration) {
                // 延迟遮盖期间未经历 stop 就恢复：本次暂停被取消，撤下保护窗。
                deferShieldVisibilityUntilStopped = false;
                shieldRequired = false;
                shieldVisibleRequested = false;
                hideShield(activity, "activity_pause_cancelled");
            }
            ownerForeground = true;
            ownerTaskBackgrounded = false;
            // Task presentation is applied again on each resume.
            configureSystemTaskPresentation(activity);
        }
        showRequiredShield(activity);
        // notifyResumeRequired only sends when a client is bound, protection is required and a
        // pause has been counted.
        notifyResumeRequired(activity, "activity_resumed");
        traceFirstPreDraw(activity);
        trace(activity, "activity_resumed");
    }

    /**
     * Pause is where the shield is normally requested; on API 33+ the transition policy may allow
     * the visible cover to wait until stop.
     */
    public static void onActivityPaused(Activity activity) {
        if (isOwner(activity)) {
            if (deferShieldVisibilityUntilStopped) {
                // 本次暂停已决定延迟到 stop 再显示保护窗；重复的 pause 回调不再处理。
                shieldRequired = true;
                trace(activity, "activity_paused_cover_still_deferred");
                return;
            }
            // Asked before ownerForeground is cleared below, so the policy sees whether the pause
            // started from the foreground.
            boolean deferVisibleShield = TRANSITION_POLICY
                .consumeShouldDeferVisibleShield(
                    ownerForeground,
                    shieldRequired,
                    shieldVisibleRequested,
                    trustedSystemUiActive,
                    canDeferVisibleShieldUntilStopped(activity)
                );
            if (ownerForeground && !trustedSystemUiActive) {
                // 每次从前台暂停开启一个新的恢复代次；可信系统界面期间不计入。
                lifecycleResumeGeneration = nextPositive(lifecycleResumeGeneration);
                lifecyclePausedAtEpochMs = System.currentTimeMillis();
            }
            ownerForeground = false;
            if (deferVisibleShield) {
                // 由转场策略允许时，保护窗的显示推迟到 stop。
                shieldRequired = true;
                deferShieldVisibilityUntilStopped = true;
                trace(activity, "activity_paused_cover_deferred");
                return;
            }
        }
        // Both the non-deferred path and non-owners reach this call. requireShield ignores
        // non-owners; for the owner it sets shieldRequired and shows the window unless a trusted
        // system UI grant or a still-valid deferral holds it back.
        requireShield(activity, "activity_paused");
    }

    /**
     * Stop ends any deferral and shows the shield; reaching stop also records the pause generation
     * that onActivityResumed and notifyResumeRequired compare.
     */
    public static void onActivityStopped(Activity activity) {
        if (isOwner(activity)) {
            ownerForeground = false;
            deferShieldVisibilityUntilStopped = false;
            // 显式离开的意图只对本次转场有效。
            TRANSITION_POLICY.clearExplicitUserLeave();
            // Only when a pause was counted (generation above 0) and no trusted system UI grant is
            // active, matching the condition under which onActivityPaused counted it.
            if (!trustedSystemUiActive && lifecycleResumeGeneration > 0L) {
                // 记录本次暂停已经走到 stop。
                lifecycleStoppedGeneration = lifecycleResumeGeneration;
            }
            if (trustedSystemUiActive) {
                // 可信系统界面期间被 stop 视为中断：收回资格并重新保护。
                trustedSystemUiInterrupted = true;
                revokeTrustedSystemUi(activity, "activity_stopped");
            }
        }
        // Called for every activity; requireShield does nothing for non-owners.
        requireShield(activity, "activity_stopped");
    }

    /**
     * Only the owner's destruction matters. The pending candidate is read first because both owner
     * fields are cleared before it is installed. install then sees no previous owner and starts a
     * fresh epoch.
     */
    public static void onActivityDestroyed(Activity activity) {
        if (!isOwner(activity)) {
            return;
        }
        Activity nextOwner = pendingOwnerActivity.get();
        // owner 销毁时按退出处理，重新要求保护窗。
        shieldRequired = true;
        deferShieldVisibilityUntilStopped = false;
        TRANSITION_POLICY.clearExplicitUserLeave();
        // Advancing the lease id makes any queued lease check a no-op.
        cancelTrustedSystemUiLease();
        trustedSystemUiActive = false;
        ownerForeground = false;
        trace(activity, "activity_destroyed");
        // On the main thread destroyOwnerWindow runs at once, while ownerActivity still points at
        // this activity, which its own owner check requires.
        destroyOwnerWindow(activity);
        // Suppression tracking for this activity is dropped without restoring alpha, since the
        // activity is going away.
        if (suppressedOwnerActivity.get() == activity) {
            clearOwnerSuppressionTracking();
        }
        ownerActivity = new WeakReference<>(null);
        pendingOwnerActivity = new WeakReference<>(null);
        if (isPrivacyOwnerCandidate(nextOwner)) {
            install(nextOwner);
        }
    }

    /**
     * Also invoked by the decor focus listener once the owner has had focus. During a trusted
     * system UI grant, focus loss is tolerated unless the screen is off or the keyguard is locked.
     */
    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        if (!isOwner(activity)) {
            return;
        }
        if (trustedSystemUiActive) {
            // 可信系统界面允许短暂夺焦，但锁屏仍是硬边界。
            if (!hasFocus && isScreenOffOrKeyguardLocked(activity)) {
                trustedSystemUiInterrupted = true;
                revokeTrustedSystemUi(activity, "trusted_focus_lost_to_keyguard");
            }
            return;
        }
        // Regaining focus puts the owner back in the foreground and clears the backgrounded-task
        // mark.
        if (hasFocus) {
            ownerForeground = true;
            ownerTaskBackgrounded = false;
        }
        if (!hasFocus) {
            if (isScreenOffOrKeyguardLocked(activity)) {
                // 只有屏幕已关闭或锁屏持有焦点时，失焦才立即显示保护窗。
                shieldRequired = true;
                deferShieldVisibilityUntilStopped = false;
                showShieldNow(activity, "window_focus_lost_to_keyguard");
            } else {
                // 其他短暂失焦交给 pause/stop 处理。
                trace(activity, "window_focus_lost_transient_ignored");
            }
            return;
        }
        // On focus regain, either show the required shield and tell the client, or hide a shield
        // that is no longer required.
        if (shieldRequired) {
            showShield(activity, "window_focus_restored_required");
            notifyResumeRequired(activity, "window_focus_restored_required");
        } else {
            hideShield(activity, "window_focus_restored_safe");
        }
    }

    // 恢复通知只由原生生命周期签发，且仅在已绑定会话、需要保护并有有效恢复代次时发送。
    private static void notifyResumeRequired(Activity activity, String source) {
        if (!isOwner(activity) || !clientSessionBound || !shieldRequired ||
            trustedSystemUiActive || lifecycleResumeGeneration <= 0L) {
            return;
        }
        // The boolean sent is true when the counted pause reached stop. For example, resume
        // generation 3 with stopped generation 3 sends true; with stopped still at 2 it sends
        // false.
        TallanorBiometricVaultModule.emitPrivacyShieldResumeRequired(
            ownerEpoch,
            boundClientId,
            lifecycleResumeGeneration,
            lifecyclePausedAtEpochMs,
            lifecycleStoppedGeneration == lifecycleResumeGeneration,
            source
        );
    }

    // JavaScript 发起的显示保护窗命令。
    public static String showForegroundShield(
        Activity activity,
        long clientId,
        long ownerEpoch,
        long commandId,
        long generation,
        long requestId
    ) {
        // Commands must pass the session, epoch and ordering checks; a rejected one changes no
        // flag.
        if (!acceptCommand(
            activity,
            clientId,
            ownerEpoch,
            commandId,
            generation,
            requestId,
            "show"
        )) {
            return RESULT_BLOCKED;
        }
        // Once accepted, protection is required even when the window cannot be shown now, so a
        // later lifecycle event or the end of a trusted system UI grant will show it.
        shieldRequired = true;
        if (trustedSystemUiActive) {
            return RESULT_BLOCKED;
        }
        // While deferred, the result reports protected_native without touching the window.
        if (deferShieldVisibilityUntilStopped && canDeferVisibleShieldUntilStopped(activity)) {
            // 显示已延迟到 stop 时，不在此处立即显示。
            trace(activity, "javascript_background_cover_deferred");
            return RESULT_PROTECTED_NATIVE;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 命令已被接受；把显示交给主线程执行，本次调用报告 blocked。
            showShield(activity, "javascript_background");
            return RESULT_BLOCKED;
        }
        return showShieldNow(activity, "javascript_background");
    }

    // 唯一允许 JavaScript 撤下保护窗的入口：需要可信调用方、白名单意图、命令排序校验
    // 且在主线程执行。撤下未能确认时回滚为重新显示。
    public static String releaseForegroundShield(
        Activity activity,
        boolean trustedOwner,
        String intent,
        long clientId,
        long ownerEpoch,
        long commandId,
        long generation,
        long requestId
    ) {
        // acceptCommand records the command, including latestReleaseGeneration, before the thread,
        // caller and intent checks below. Afterwards any show with a generation not above this one
        // is refused, even when this call returns blocked.
        if (!acceptCommand(
            activity,
            clientId,
            ownerEpoch,
            commandId,
            generation,
            requestId,
            "release"
        )) {
            return RESULT_BLOCKED;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return RESULT_BLOCKED;
        }
        // trustedOwner is supplied by the caller, and the intent must be one of the three listed
        // names.
        if (!trustedOwner || !isAllowedReleaseIntent(intent)) {
            return RESULT_BLOCKED;
        }
        // Flags are lowered before the window update because the hidden frame-commit callback
        // requires shieldVisibleRequested to be false.
        shieldRequired = false;
        shieldVisibleRequested = false;
        deferShieldVisibilityUntilStopped = false;
        String result = updateShieldWindow(activity, false, "javascript_safe_paint");
        // A released result comes only when the window was already confirmed hidden and owner
        // content was restored; a fresh hide returns blocked while it waits for its frame.
        if (RESULT_RELEASED.equals(result) || RESULT_RELEASED_SAFE_OWNER.equals(result)) {
            return result;
        }
        // The hide was issued and is waiting for its frame: the state is HIDDEN_PENDING and alpha
        // is 0.
        if (shieldWindowState == ShieldWindowState.HIDDEN_PENDING && !shieldVisibleRequested &&
            shieldLayoutParams != null && shieldLayoutParams.alpha == 0f) {
            if (canObserveFrameCommits(shieldView.get())) {
                // 能观察帧提交时，必须等待隐藏帧真正提交。
                return RESULT_BLOCKED;
            }
            // 无法观察帧提交的设备上，隐藏请求已发出即按安全 owner 释放处理。
            shieldWindowState = ShieldWindowState.HIDDEN_SAFE_OWNER;
            if (restoreOwnerContent(activity, "legacy_safe_owner_release")) {
                return RESULT_RELEASED_SAFE_OWNER;
            }
            return RESULT_BLOCKED;
        }
        // 撤下未能进入等待提交的隐藏状态：重新显示保护窗。
        shieldRequired = true;
        shieldVisibleRequested = true;
        showShieldNow(activity, "javascript_release_rollback");
        return RESULT_BLOCKED;
    }

    /**
     * Exact, case-sensitive match; null is refused.
     */
    private static boolean isAllowedReleaseIntent(String intent) {
        return "startup-safe".equals(intent)
            || "resume-authorized".equals(intent)
            || "unlock-ui-ready".equals(intent);
    }

    // getCurrentResult 只报告原生状态，不会显示、隐藏或重放命令。
    public static String getCurrentResult(
        Activity activity,
        long clientId,
        long ownerEpoch,
        long commandId,
        long generation,
        long requestId
    ) {
        // A status query must repeat the latest generation and request id with a larger command
        // id. An accepted query is then recorded as the latest command with kind status.
        if (!acceptCommand(
            activity,
            clientId,
            ownerEpoch,
            commandId,
            generation,
            requestId,
            "status"
        )) {
            return RESULT_BLOCKED;
        }
        return currentResult();
    }

    // 系统选择器、分享面板等可信系统界面会短暂夺焦；开启时需保护窗已撤下，
    // 并受租约时长限制。
    public static String setTrustedSystemUiActive(
        Activity activity,
        boolean active,
        long clientId,
        long ownerEpoch,
        long commandId,
        long generation,
        long requestId
    ) {
        // The kind passed is trusted_on or trusted_off, which lets acceptCommand refuse
        // non-trusted commands later in the same request.
        if (!acceptCommand(
            activity,
            clientId,
            ownerEpoch,
            commandId,
            generation,
            requestId,
            active ? "trusted_on" : "trusted_off"
        )) {
            return RESULT_BLOCKED;
        }
        if (active) {
            if (shieldRequired || shieldVisibleRequested) {
                // 仍需要保护时不能进入可信系统界面。
                return RESULT_BLOCKED;
            }
            // The grant starts only once the shield is confirmed hidden and owner content is
            // restored; a hide still waiting for its frame blocks, and the client must ask again.
            String releaseResult = updateShieldWindow(
                activity,
                false,
                "trusted_system_ui_opened"
            );
            if (!RESULT_RELEASED.equals(releaseResult) &&
                !RESULT_RELEASED_SAFE_OWNER.equals(releaseResult)) {
                // 保护窗尚未确认撤下。
                return RESULT_BLOCKED;
            }
            trustedSystemUiActive = true;
            trustedSystemUiInterrupted = false;
            // Starts the 60-second lease. The grant ends earlier through the off command, stop,
            // keyguard focus loss or screen off.
            scheduleTrustedSystemUiLease(activity);
        } else {
            // Turning off cancels the lease check by advancing its id.
            cancelTrustedSystemUiLease();
            trustedSystemUiActive = false;
        }
        if (!active && shieldRequired) {
            // 可信系统界面结束后仍需保护时重新显示保护窗。
            showShield(activity, "trusted_system_ui_closed_required");
        }
        trace(activity, active ? "trusted_system_ui_begin" : "trusted_system_ui_end");
        return currentResult();
    }

    /**
     * Rejects the command unless the session is bound, the client id, activity and epoch match,
     * and the command id is positive; it then orders by generation, command id and request id.
     * Example with latest command 7, generation 2, request 3, kind show: command 6 fails, and an
     * identical command 7 is accepted again. Command 8 in generation 1 fails, as does command 8
     * release in generation 2 with request 2. Command 8 release with request 4 is accepted and
     * sets latestReleaseGeneration to 2, after which any show in generation 2 or lower fails.
     */
    private static synchronized boolean acceptCommand(
        Activity activity,
        long clientId,
        long ownerEpoch,
        long commandId,
        long generation,
        long requestId,
        String kind
    ) {
        if (!clientSessionBound || clientId <= 0L || clientId != boundClientId ||
            !isActivityUsable(activity) ||
            !isOwner(activity) || ownerEpoch <= 0L || ownerEpoch != TallanorPrivacyShield.ownerEpoch ||
            commandId <= 0L) {
            return false;
        }
        if (generation < latestGeneration) {
            return false;
        }
        if (commandId < latestCommandId) {
            return false;
        }
        if (commandId == latestCommandId) {
            // 重复投递只有在完全相同时才幂等接受。
            return generation == latestGeneration && requestId == latestRequestId &&
                kind.equals(latestCommandKind);
        }
        // 不晚于最近一次 release 代次的 show 已过期。
        if ("show".equals(kind) && generation <= latestReleaseGeneration) {
            return false;
        }
        if ("status".equals(kind) &&
            (generation != latestGeneration || requestId != latestRequestId)) {
            // status 只能查询当前代次与请求。
            return false;
        }
        if (!"status".equals(kind) && generation == latestGeneration &&
            requestId < latestRequestId) {
            return false;
        }
        if (!"status".equals(kind) && generation == latestGeneration &&
            requestId == latestRequestId && latestCommandKind.startsWith("trusted") &&
            !kind.startsWith("trusted")) {
            // 同一请求内，可信系统界面命令之后只接受可信命令。
            return false;
        }
        // Stored only after every check has passed, so a rejected command leaves the ordering
        // unchanged.
        latestCommandId = commandId;
        latestGeneration = generation;
        latestRequestId = requestId;
        latestCommandKind = kind;
        if ("release".equals(kind)) {
            latestReleaseGeneration = generation;
        }
        return true;
    }

    /**
     * Identity comparison; null is never the owner.
     */
    private static boolean isOwner(Activity activity) {
        return activity != null && ownerActivity.get() == activity;
    }

    // 需要保护且不处于可信系统界面时显示保护窗。
    private static void showRequiredShield(Activity activity) {
        if (!isOwner(activity) || trustedSystemUiActive || !shieldRequired) {
            return;
        }
        // 显示已延迟到 stop 时不在此处显示。
        if (deferShieldVisibilityUntilStopped) {
            return;
        }
        showShield(activity, "foreground_required");
    }

    /**
     * shieldRequired is set even during a trusted system UI grant, so ending the grant with
     * protection still required shows the shield.
     */
    private static void requireShield(Activity activity, String reason) {
        if (!isOwner(activity)) {
            return;
        }
        shieldRequired = true;
        if (trustedSystemUiActive) {
            return;
        }
        if (deferShieldVisibilityUntilStopped && canDeferVisibleShieldUntilStopped(activity)) {
            trace(activity, "shield_cover_deferred reason=" + reason);
            return;
        }
        showShield(activity, reason);
    }

    /**
     * Deferral until stop needs API 33+, this activity's recents screenshot turned off, and an
     * interactive, unlocked screen.
     */
    private static boolean canDeferVisibleShieldUntilStopped(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            recentsSnapshotDisabledActivity.get() == activity &&
            !isScreenOffOrKeyguardLocked(activity);
    }

    /**
     * Each grant captures a new lease id. The check runs on the main handler after 60 s and acts
     * only if the id, the grant and the owner are all unchanged.
     */
    private static void scheduleTrustedSystemUiLease(Activity activity) {
        final long leaseId = trustedSystemUiLeaseId = nextPositive(trustedSystemUiLeaseId);
        MAIN_HANDLER.postDelayed(() -> {
            // 租约到期仍处于可信系统界面时，视为中断并重新保护。
            if (trustedSystemUiLeaseId == leaseId && trustedSystemUiActive && isOwner(activity)) {
                trustedSystemUiInterrupted = true;
                revokeTrustedSystemUi(activity, "trusted_lease_expired");
            }
        }, TRUSTED_SYSTEM_UI_LEASE_MS);
    }

    /**
     * Advances the id so that any queued check sees a mismatch; the posted runnable itself stays
     * queued and returns without effect.
     */
    private static void cancelTrustedSystemUiLease() {
        trustedSystemUiLeaseId = nextPositive(trustedSystemUiLeaseId);
    }

    /**
     * Ends the grant and forces the shield visible at once, ignoring any deferral.
     */
    private static void revokeTrustedSystemUi(Activity activity, String reason) {
        cancelTrustedSystemUiLease();
        trustedSystemUiActive = false;
        // 收回可信资格后立即要求并显示保护窗。
        shieldRequired = true;
        shieldVisibleRequested = true;
        deferShieldVisibilityUntilStopped = false;
        if (isOwner(activity)) {
            showShieldNow(activity, reason);
        }
    }

    /**
     * Registered once on the application context, so it outlives individual activities. On screen
     * off, the owner, if any, is marked required and shown, and an active trusted system UI grant
     * is revoked.
     */
    private static void installScreenOffReceiver(Context context) {
        if (!SCREEN_RECEIVER_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    return;
                }
                shieldRequired = true;
                deferShieldVisibilityUntilStopped = false;
                TRANSITION_POLICY.clearExplicitUserLeave();
                Activity activity = ownerActivity.get();
                if (activity != null) {
                    if (trustedSystemUiActive) {
                        trustedSystemUiInterrupted = true;
                        revokeTrustedSystemUi(activity, "screen_off_broadcast");
                    } else {
                        showShield(activity, "screen_off_broadcast");
                    }
                }
            }
        };
        // Registered without a handler, so onReceive runs on the main thread, where showShield
        // does its work directly.
        context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * A missing PowerManager counts as interactive and a missing KeyguardManager as unlocked, so
     * only a reported screen-off or a locked keyguard returns true.
     */
    private static boolean isScreenOffOrKeyguardLocked(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(
            Context.POWER_SERVICE
        );
        boolean interactive = powerManager == null ||
            powerManager.isInteractive();
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(
            Context.KEYGUARD_SERVICE
        );
        return !interactive || keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /**
     * Runs now on the main thread or posts to it. The owner and the grant are checked again when
     * the work runs, since either may change before a posted action executes.
     */
    private static void showShield(Activity activity, String reason) {
        runOnUiThread(activity, () -> {
            if (isOwner(activity) && !trustedSystemUiActive) {
                showShieldNow(activity, reason);
            }
        });
    }

    /**
     * Creates the shield window when the owner decor has a window token. Otherwise it hides owner
     * content if protection is needed and waits for the decor to attach.
     */
    private static void prepareShieldWindow(Activity activity) {
        runOnUiThread(activity, () -> {
            if (!isOwner(activity)) {
                return;
            }
            View decor = activity.getWindow().getDecorView();
            IBinder token = decor.getWindowToken();
            if (token == null) {
                // 尚无窗口 Token：需要保护时先隐藏 owner 内容，待 decor 附加后再准备保护窗。
                if (shieldRequired || shieldVisibleRequested) {
                    suppressOwnerContent(activity, "window_waiting_for_token");
                }
                schedulePrepareWhenDecorAttached(activity, decor);
                trace(activity, "window_waiting_for_token");
                return;
            }
            // A token exists, so any attach wait registered earlier is dropped.
            clearShieldAttachListener();
            ensureShieldWindow(activity, token);
        });
    }

    /**
     * Keeps at most one attach wait: asking again for the same decor is a no-op, and asking for a
     * new one removes the old listener.
     */
    private static void schedulePrepareWhenDecorAttached(Activity activity, View decor) {
        if (shieldAttachDecor.get() == decor && shieldAttachListener != null) {
            return;
        }
        clearShieldAttachListener();
        shieldAttachDecor = new WeakReference<>(decor);
        shieldAttachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                if (!isOwner(activity)) {
                    return;
                }
                // The listener is removed before preparing again; prepareShieldWindow registers a
                // new one if the token is still missing.
                clearShieldAttachListener();
                prepareShieldWindow(activity);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        };
        decor.addOnAttachStateChangeListener(shieldAttachListener);
    }

    private static void clearShieldAttachListener() {
        View previous = shieldAttachDecor.get();
        if (previous != null && shieldAttachListener != null) {
            previous.removeOnAttachStateChangeListener(shieldAttachListener);
        }
        shieldAttachListener = null;
        shieldAttachDecor = new WeakReference<>(null);
    }

    /**
     * Installs one focus listener on the owner's decor; a listener already on the same decor is
     * kept.
     */
    private static void attachWindowFocusListener(Activity activity) {
        runOnUiThread(activity, () -> {
            if (!isOwner(activity)) {
                return;
            }
            View decor = activity.getWindow().getDecorView();
            if (ownerDecor.get() == decor && windowFocusListener != null) {
                return;
            }
            detachWindowFocusListener();
            ownerDecor = new WeakReference<>(decor);
            // Starts from the decor's current focus, so a decor that already has focus is not
            // treated as gaining it for the first time.
            ownerHasReachedWindowFocus = decor.hasWindowFocus();
            windowFocusListener = hasFocus -> {
                if (!isOwner(activity)) {
                    return;
                }
                if (hasFocus && !ownerHasReachedWindowFocus) {
                    // 首次获得焦点只补显示必需的保护窗，不按焦点变化处理。
                    ownerHasReachedWindowFocus = true;
                    showRequiredShield(activity);
                    return;
                }
                // Losing focus before ever having had it is ignored.
                if (!ownerHasReachedWindowFocus) {
                    return;
                }
                onWindowFocusChanged(activity, hasFocus);
            };
            decor.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        });
    }

    /**
     * Removes the listener only through a live observer; the references are cleared in any case
     * and the first-focus mark is reset.
     */
    private static void detachWindowFocusListener() {
        View previous = ownerDecor.get();
        if (previous != null && windowFocusListener != null) {
            ViewTreeObserver observer = previous.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnWindowFocusChangeListener(windowFocusListener);
            }
        }
        windowFocusListener = null;
        ownerDecor = new WeakReference<>(null);
        ownerHasReachedWindowFocus = false;
    }

    /**
     * Returns the shield view for this token, adding a new window when none matches. It returns
     * null when a stale window cannot be removed or the add fails, and callers then rely on
     * suppressed owner content.
     */
    private static View ensureShieldWindow(Activity activity, IBinder token) {
        View existing = shieldView.get();
        if (shieldMatchesOwnerToken(existing, token)) {
            return existing;
        }
        // Parts of an older window remain, from another token or an UNKNOWN state: owner content
        // is covered first, then the old window is removed.
        if (existing != null || shieldWindowManager != null || shieldLayoutParams != null) {
            if ((shieldRequired || shieldVisibleRequested) && !trustedSystemUiActive) {
                suppressOwnerContent(activity, "window_stale_before_attach");
            }
            // 旧窗口无法移除时返回 null，调用方按失败处理。
            if (!invalidateShieldWindow(activity, "window_stale_before_attach")) {
                return null;
            }
        }
        View view = new View(activity);
        view.setBackgroundColor(PAPER_BACKGROUND_COLOR);
        // Clickable so that touches land on the shield once FLAG_NOT_TOUCHABLE is cleared for a
        // visible shield; the view is not focusable and is hidden from accessibility.
        view.setClickable(true);
        view.setFocusable(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        view.setVisibility(View.VISIBLE);
        view.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        // A panel window tied to the owner's token: full screen, opaque and never focusable. It
        // starts not touchable and becomes touchable only while visible.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.OPAQUE
        );
        params.gravity = Gravity.START | Gravity.TOP;
        params.token = token;
        // 关闭窗口动画，可见性只由 alpha 与帧提交决定。
        params.windowAnimations = 0;
        params.setTitle(SHIELD_TITLE);

        // No insets are fitted on API 30+, and the cutout area is used on API 28+, so the panel's
        // layout is not shrunk by system bars or a cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params.setFitInsetsTypes(0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TallanorPrivacyShieldApi.setLayoutInDisplayCutoutMode(
                params,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            );
        }
        // Visible when protection is required or requested and no trusted system UI grant is
        // active; after a release followed by trusted_on, for example, the window is added with
        // alpha 0.
        boolean visible = (shieldRequired || shieldVisibleRequested) && !trustedSystemUiActive;
        params.alpha = visible ? 1f : 0f;
        if (visible) {
            // 可见的保护窗拦截触摸，并在其帧提交前先隐藏 owner 内容。
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            suppressOwnerContent(activity, "window_attach_pending");
        }

        WindowManager manager = activity.getWindowManager();
        try {
            manager.addView(view, params);
            shieldView = new WeakReference<>(view);
            shieldWindowManager = manager;
            shieldLayoutParams = params;
            shieldWindowToken = token;
            // A visible attach waits for its frame like any other show. A hidden attach is
            // committed at once as HIDDEN and advances the transition id to retire older
            // callbacks.
            if (visible) {
                markShieldVisiblePending(activity, view, "window_attached_visible");
            } else {
                shieldWindowState = ShieldWindowState.HIDDEN;
                shieldTransitionId = nextPositive(shieldTransitionId);
            }
            trace(activity, visible ? "window_attached_pending" : "window_attached_hidden");
            return view;
        } catch (RuntimeException error) {
            if (view.getParent() != null) {
                try {
                    // addView 失败后可能仍留有部分登记，按引用移除。
                    manager.removeViewImmediate(view);
                } catch (RuntimeException cleanupError) {
                    Log.e(LOG_TAG, "window_attach_cleanup_failed type=" +
                        cleanupError.getClass().getSimpleName());
                }
            }
            // None of the shield fields were set, so the next show finds no window and tries to
            // add one again.
            shieldWindowState = ShieldWindowState.DETACHED;
            if (visible) {
                suppressOwnerContent(activity, "window_attach_failed");
            }
            Log.e(LOG_TAG, "window_attach_failed type=" + error.getClass().getSimpleName());
            return null;
        }
    }

    // 保护窗是否仍挂在当前 owner 的窗口 Token 上。
    private static boolean shieldMatchesOwnerToken(View view, IBinder token) {
        // Also requires a state other than UNKNOWN and matching stored tokens. An attached view
        // must report the same application window token, while a view not yet attached only needs
        // the parent that addView gives it.
        return view != null && token != null && shieldWindowManager != null &&
            shieldLayoutParams != null && shieldWindowState != ShieldWindowState.UNKNOWN &&
            token.equals(shieldWindowToken) && token.equals(shieldLayoutParams.token) &&
            (view.isAttachedToWindow()
                ? view.getWindowToken() != null &&
                    token.equals(view.getApplicationWindowToken())
                : view.getParent() != null);
    }

    /**
     * Used when frame commits cannot be observed because the view is not attached yet; once it
     * attaches, the pending transition is marked again so that a commit callback can be
     * registered. An attached view, or one that already has this wait, is left alone, so below API
     * 29 or without hardware acceleration the state stays pending.
     */
    private static void scheduleFrameCommitAfterAttach(
        Activity activity,
        View view,
        String reason
    ) {
        if (view.isAttachedToWindow()) {
            return;
        }
        if (shieldFrameAttachView.get() == view && shieldFrameAttachListener != null) {
            return;
        }
        clearShieldFrameAttachListener();
        shieldFrameAttachView = new WeakReference<>(view);
        shieldFrameAttachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                if (shieldView.get() == attached && isOwner(activity)) {
                    // 附加后重新登记尚未完成的切换，以便等待帧提交。
                    clearShieldFrameAttachListener();
                    if (shieldWindowState == ShieldWindowState.VISIBLE_PENDING) {
                        markShieldVisiblePending(
                            activity,
                            attached,
                            reason + "_after_attach"
                        );
                    } else if (shieldWindowState == ShieldWindowState.HIDDEN_PENDING) {
                        markShieldHiddenPending(
                            activity,
                            attached,
                            reason + "_after_attach"
                        );
                    }
                    return;
                }
                clearShieldFrameAttachListener();
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
            }
        };
        view.addOnAttachStateChangeListener(shieldFrameAttachListener);
    }

    private static void clearShieldFrameAttachListener() {
        View previous = shieldFrameAttachView.get();
        if (previous != null && shieldFrameAttachListener != null) {
            previous.removeOnAttachStateChangeListener(shieldFrameAttachListener);
        }
        shieldFrameAttachListener = null;
        shieldFrameAttachView = new WeakReference<>(null);
    }

    // 保护窗的可见帧提交后才标记为 VISIBLE 并恢复 owner 内容；
    // 无法观察帧提交时保持等待状态。
    private static void markShieldVisiblePending(Activity activity, View view, String reason) {
        shieldWindowState = ShieldWindowState.VISIBLE_PENDING;
        // The captured id ties the commit callback to this transition; any later transition or
        // bind changes shieldTransitionId, and the callback then returns.
        final long transitionId = shieldTransitionId = nextPositive(shieldTransitionId);
        if (!canObserveFrameCommits(view)) {
            scheduleFrameCommitAfterAttach(activity, view, reason);
            view.invalidate();
            trace(activity, "window_visible_pending_unverified reason=" + reason);
            return;
        }
        clearShieldFrameAttachListener();
        try {
            // The callback posts to the view's queue. It then confirms VISIBLE and restores owner
            // content only if the owner, view, id, requested direction, alpha 1 and
            // VISIBLE_PENDING state all still hold.
            view.getViewTreeObserver().registerFrameCommitCallback(() -> view.post(() -> {
                WindowManager.LayoutParams layout = shieldLayoutParams;
                if (!isOwner(activity) || shieldView.get() != view ||
                    shieldTransitionId != transitionId || !shieldVisibleRequested || layout == null ||
                    layout.alpha != 1f ||
                    shieldWindowState != ShieldWindowState.VISIBLE_PENDING) {
                    return;
                }
                shieldWindowState = ShieldWindowState.VISIBLE;
                restoreOwnerContent(activity, "window_visible_frame_committed");
                trace(activity, "window_visible_frame_committed reason=" + reason);
            }));
        } catch (RuntimeException error) {
            Log.e(
                LOG_TAG,
                "window_visible_commit_registration_failed type=" + error.getClass().getSimpleName()
            );
        }
        // Requests a new frame so that a commit follows.
        view.invalidate();
    }

    // 隐藏方向同样等待保护窗自身的帧提交，再恢复 owner 内容。
    private static void markShieldHiddenPending(Activity activity, View view, String reason) {
        shieldWindowState = ShieldWindowState.HIDDEN_PENDING;
        // Mirrors the visible case, but the callback requires shieldVisibleRequested false and
        // alpha 0.
        final long transitionId = shieldTransitionId = nextPositive(shieldTransitionId);
        if (!canObserveFrameCommits(view)) {
            scheduleFrameCommitAfterAttach(activity, view, reason);
            view.invalidate();
            trace(activity, "window_hidden_pending_unverified reason=" + reason);
            return;
        }
        clearShieldFrameAttachListener();
        try {
            view.getViewTreeObserver().registerFrameCommitCallback(() -> view.post(() -> {
                WindowManager.LayoutParams layout = shieldLayoutParams;
                if (!isOwner(activity) || shieldView.get() != view ||
                    shieldTransitionId != transitionId || shieldVisibleRequested || layout == null ||
                    layout.alpha != 0f ||
                    shieldWindowState != ShieldWindowState.HIDDEN_PENDING) {
                    return;
                }
                shieldWindowState = ShieldWindowState.HIDDEN;
                restoreOwnerContent(activity, "window_hidden_frame_committed");
                trace(activity, "window_hidden_frame_committed reason=" + reason);
            }));
        } catch (RuntimeException error) {
            Log.e(
                LOG_TAG,
                "window_hidden_commit_registration_failed type=" + error.getClass().getSimpleName()
            );
        }
        view.invalidate();
    }

    /**
     * Frame-commit callbacks need API 29+ and hardware acceleration, and a dead observer cannot
     * take one.
     */
    private static boolean canObserveFrameCommits(View view) {
        return view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            view.isHardwareAccelerated() && view.getViewTreeObserver().isAlive();
    }

    // 显示保护窗；是否真正可见由帧提交回调确认。
    private static String showShieldNow(Activity activity, String reason) {
        // Set first so commit callbacks and later attaches see the show as requested, even when
        // the window cannot be created yet.
        shieldVisibleRequested = true;
        View decor = activity.getWindow().getDecorView();
        IBinder token = decor.getWindowToken();
        if (token == null) {
            // 尚无窗口 Token：先隐藏 owner 内容，等待附加后再创建保护窗。
            suppressOwnerContent(activity, "shield_show_waiting");
            prepareShieldWindow(activity);
            trace(activity, "shield_show_waiting reason=" + reason);
            return protectionResult(activity);
        }
        // A null view means no window could be attached: owner content is hidden, and the result
        // reflects only a backgrounded task.
        if (ensureShieldWindow(activity, token) == null) {
            suppressOwnerContent(activity, "shield_show_attach_failed");
            return protectionResult(activity);
        }
        return updateShieldWindow(activity, true, reason);
    }

    /**
     * Posted hide: clears the requested direction and any deferral before updating, but leaves
     * shieldRequired to the caller.
     */
    private static void hideShield(Activity activity, String reason) {
        runOnUiThread(activity, () -> {
            if (!isOwner(activity)) {
                return;
            }
            shieldVisibleRequested = false;
            deferShieldVisibilityUntilStopped = false;
            updateShieldWindow(activity, false, reason);
        });
    }

    // 按目标可见性更新保护窗。只有帧提交确认后才报告已保护或已释放；
    // 仍在等待时返回 blocked 或保护结果。
    private static String updateShieldWindow(Activity activity, boolean visible, String reason) {
        View view = shieldView.get();
        WindowManager manager = shieldWindowManager;
        WindowManager.LayoutParams layout = shieldLayoutParams;
        IBinder activityToken = activity.getWindow().getDecorView().getWindowToken();
        // Covers the cases of no window at all, or a window that does not belong to the owner's
        // current token.
        if (view == null || manager == null || layout == null ||
            !shieldMatchesOwnerToken(view, activityToken)) {
            // Hiding without a usable window: anything left over is removed first, and the call is
            // blocked if it cannot be removed.
            if (!visible) {
                if (shieldWindowState == ShieldWindowState.UNKNOWN || view != null ||
                    manager != null || layout != null) {
                    // 保护窗状态不明：先隐藏 owner 内容，再移除旧窗口。
                    suppressOwnerContent(activity, "shield_hide_unknown");
                    if (!invalidateShieldWindow(activity, "shield_hide_unknown")) {
                        trace(activity, "shield_hide_unknown_blocked reason=" + reason);
                        return RESULT_BLOCKED;
                    }
                }
                // While owner content is still hidden, a hidden window is rebuilt and the restore
                // waits for that window's commit instead of happening here.
                if (ownerContentProtected(activity)) {
                    // owner 内容仍被隐藏：重建隐藏的保护窗，经帧提交后再恢复。
                    View rebuilt = null;
                    IBinder rebuiltToken = activity.getWindow().getDecorView().getWindowToken();
                    if (rebuiltToken != null) {
                        rebuilt = ensureShieldWindow(activity, rebuiltToken);
                    }
                    if (rebuilt == null) {
                        trace(activity, "shield_hide_missing_blocked reason=" + reason);
                        return RESULT_BLOCKED;
                    }
                    markShieldHiddenPending(
                        activity,
                        rebuilt,
                        "shield_hide_missing_recovered"
                    );
                    return RESULT_BLOCKED;
                }
                // Nothing to remove and nothing hidden, so the shield counts as released.
                trace(activity, "shield_hide_missing reason=" + reason);
                return RESULT_RELEASED;
            }
            // 保护窗缺失：隐藏 owner 内容并重新准备保护窗。
            suppressOwnerContent(activity, "shield_show_missing");
            prepareShieldWindow(activity);
            trace(activity, "shield_show_missing reason=" + reason);
            return protectionResult(activity);
        }

        // touchable is read from the current flags; a visible shield must be touchable and a
        // hidden one not.
        float targetAlpha = visible ? 1f : 0f;
        boolean touchable = (layout.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
        ShieldWindowState pendingState = visible ? ShieldWindowState.VISIBLE_PENDING :
            ShieldWindowState.HIDDEN_PENDING;
        if (shieldWindowState == pendingState && layout.alpha == targetAlpha &&
            touchable == visible) {
            // 同方向的切换仍在等待帧提交，不重复更新窗口。
            return visible ? protectionResult(activity) : RESULT_BLOCKED;
        }
        // committed is true only when the confirmed state already matches the target; otherwise,
        // or when alpha or touchability differ, the window is updated.
        boolean committed = visible
            ? shieldWindowState == ShieldWindowState.VISIBLE
            : shieldWindowState == ShieldWindowState.HIDDEN ||
                shieldWindowState == ShieldWindowState.HIDDEN_SAFE_OWNER;
        if (!committed || layout.alpha != targetAlpha || touchable != visible) {
            // A fresh copy is sent and stored only after updateViewLayout succeeds, so
            // shieldLayoutParams keeps the last accepted values on failure.
            WindowManager.LayoutParams target = new WindowManager.LayoutParams();
            target.copyFrom(layout);
            target.alpha = targetAlpha;
            if (visible) {
                // Owner content is hidden before the shield turns visible, covering the gap until
                // the shield's frame commits.
                suppressOwnerContent(activity, "shield_update_visible_pending");
                target.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                target.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            try {
                manager.updateViewLayout(view, target);
                shieldLayoutParams = target;
                if (visible) {
                    markShieldVisiblePending(activity, view, "shield_update_visible");
                    trace(activity, "shield_show_pending reason=" + reason);
                    return protectionResult(activity);
                }
                markShieldHiddenPending(activity, view, "shield_update_hidden");
                trace(activity, "shield_hide_pending reason=" + reason);
                return RESULT_BLOCKED;
            } catch (RuntimeException error) {
                shieldWindowState = ShieldWindowState.UNKNOWN;
                // 更新失败：先隐藏 owner 内容，再移除并重建保护窗。
                suppressOwnerContent(activity, "window_update_failed");
                Log.e(
                    LOG_TAG,
                    "window_update_failed visible=" + visible + " type=" + error.getClass().getSimpleName()
                );
                if (!invalidateShieldWindow(activity, "window_update_failed")) {
                    return protectionResult(activity);
                }
                View rebuilt = null;
                IBinder rebuiltToken = activity.getWindow().getDecorView().getWindowToken();
                if (rebuiltToken != null) {
                    rebuilt = ensureShieldWindow(activity, rebuiltToken);
                }
                if (rebuilt != null) {
                    if (visible) {
                        return shieldWindowState == ShieldWindowState.VISIBLE ?
                            RESULT_PROTECTED_NATIVE : protectionResult(activity);
                    }
                    markShieldHiddenPending(activity, rebuilt, "shield_hide_rebuilt");
                    return RESULT_BLOCKED;
                }
                return protectionResult(activity);
            }
        }
        // Already committed in the target direction, so protection or release is reported only
        // when owner content can be restored; a visible shield whose owner content is still hidden
        // falls back to protectionResult.
        if (visible) {
            if (shieldWindowState == ShieldWindowState.VISIBLE &&
                restoreOwnerContent(activity, "shield_already_visible")) {
                return RESULT_PROTECTED_NATIVE;
            }
            return protectionResult(activity);
        }
        if (!restoreOwnerContent(activity, "shield_already_hidden")) {
            return RESULT_BLOCKED;
        }
        return shieldWindowState == ShieldWindowState.HIDDEN_SAFE_OWNER ?
            RESULT_RELEASED_SAFE_OWNER : RESULT_RELEASED;
    }

    // 把 owner 窗口与 decor 的 alpha 置 0；两者都失败时把任务退到后台，再失败则结束任务。
    private static boolean suppressOwnerContent(Activity activity, String reason) {
        if (activity == null) {
            return false;
        }
        Activity suppressed = suppressedOwnerActivity.get();
        if (suppressed != null && suppressed != activity) {
            // 同一时间只跟踪一个被隐藏的 Activity。
            Log.e(LOG_TAG, "owner_suppression_conflict reason=" + reason);
            return false;
        }
        suppressedOwnerActivity = new WeakReference<>(activity);

        // Each alpha is saved and zeroed only once, and repeated calls keep the first saved value,
        // so restoring returns the pre-suppression value rather than 0.
        if (!ownerWindowAlphaSuppressed) {
            try {
                WindowManager.LayoutParams before = activity.getWindow().getAttributes();
                WindowManager.LayoutParams target = new WindowManager.LayoutParams();
                target.copyFrom(before);
                ownerWindowAlphaBeforeSuppression = before.alpha;
                target.alpha = 0f;
                activity.getWindow().setAttributes(target);
                ownerWindowAlphaSuppressed = true;
            } catch (RuntimeException error) {
                Log.e(LOG_TAG, "owner_window_suppress_failed type=" + error.getClass().getSimpleName());
            }
        }
        if (!ownerDecorAlphaSuppressed) {
            try {
                View decor = activity.getWindow().getDecorView();
                ownerDecorAlphaBeforeSuppression = decor.getAlpha();
                decor.setAlpha(0f);
                ownerDecorAlphaSuppressed = true;
            } catch (RuntimeException error) {
                Log.e(LOG_TAG, "owner_decor_suppress_failed type=" + error.getClass().getSimpleName());
            }
        }
        // If neither alpha change took, the task is moved to back; if that returns false or
        // throws, the task is finished and removed.
        if (!ownerContentSuppressed(activity) && !ownerTaskBackgrounded) {
            try {
                ownerTaskBackgrounded = activity.moveTaskToBack(true);
            } catch (RuntimeException error) {
                Log.e(LOG_TAG, "owner_task_background_failed type=" + error.getClass().getSimpleName());
            }
            if (!ownerTaskBackgrounded) {
                try {
                    activity.finishAndRemoveTask();
                } catch (RuntimeException error) {
                    Log.e(LOG_TAG, "owner_task_finish_failed type=" + error.getClass().getSimpleName());
                }
            }
        }
        // Returns whether the owner now counts as protected, by alpha or by a backgrounded task.
        boolean finalProtection = ownerContentProtected(activity);
        Log.w(LOG_TAG, "owner_content_suppressed=" + finalProtection + " reason=" + reason);
        return finalProtection;
    }

    /**
     * Returns true at once when this activity has no alpha suppressed and the task is not marked
     * backgrounded; a different or null activity with the task marked backgrounded gets false.
     * Otherwise it restores each alpha that was changed.
     */
    private static boolean restoreOwnerContent(Activity activity, String reason) {
        if (!ownerContentSuppressed(activity) && !ownerTaskBackgrounded) {
            return true;
        }
        if (activity == null || suppressedOwnerActivity.get() != activity) {
            return ownerContentSuppressed(activity);
        }
        if (ownerWindowAlphaSuppressed) {
            try {
                WindowManager.LayoutParams current = activity.getWindow().getAttributes();
                WindowManager.LayoutParams target = new WindowManager.LayoutParams();
                target.copyFrom(current);
                target.alpha = ownerWindowAlphaBeforeSuppression;
                activity.getWindow().setAttributes(target);
                ownerWindowAlphaSuppressed = false;
            } catch (RuntimeException error) {
                Log.e(LOG_TAG, "owner_window_restore_failed type=" + error.getClass().getSimpleName());
            }
        }
        if (ownerDecorAlphaSuppressed) {
            try {
                activity.getWindow().getDecorView().setAlpha(ownerDecorAlphaBeforeSuppression);
                ownerDecorAlphaSuppressed = false;
            } catch (RuntimeException error) {
                Log.e(LOG_TAG, "owner_decor_restore_failed type=" + error.getClass().getSimpleName());
            }
        }
        // The backgrounded mark is cleared regardless, so success then depends only on the two
        // alpha flags.
        ownerTaskBackgrounded = false;
        boolean restored = !ownerContentProtected(activity);
        if (restored) {
            // Tracking is released only after a full restore, so a partial failure can be retried.
            suppressedOwnerActivity = new WeakReference<>(null);
        }
        Log.i(LOG_TAG, "owner_content_restored=" + restored + " reason=" + reason);
        return restored;
    }

    private static boolean ownerContentSuppressed(Activity activity) {
        return activity != null && suppressedOwnerActivity.get() == activity &&
            (ownerWindowAlphaSuppressed || ownerDecorAlphaSuppressed);
    }

    /**
     * Protected means owner content is hidden by alpha, or the task is marked backgrounded while
     * the owner is not in the foreground; non-owners are never protected.
     */
    private static boolean ownerContentProtected(Activity activity) {
        return isOwner(activity) && (ownerContentSuppressed(activity) ||
            ownerTaskBackgrounded && !ownerForeground);
    }

    /**
     * Fallback result when no confirmed shield exists: protected_task_backgrounded if the task is
     * out of the foreground, failed otherwise.
     */
    private static String protectionResult(Activity activity) {
        return isOwner(activity) && ownerTaskBackgrounded && !ownerForeground
            ? RESULT_PROTECTED_TASK : RESULT_FAILED;
    }

    /**
     * Forgets suppression without touching the activity's alpha, and the saved alpha values return
     * to 1.
     */
    private static void clearOwnerSuppressionTracking() {
        suppressedOwnerActivity = new WeakReference<>(null);
        ownerWindowAlphaBeforeSuppression = 1f;
        ownerDecorAlphaBeforeSuppression = 1f;
        ownerWindowAlphaSuppressed = false;
        ownerDecorAlphaSuppressed = false;
        ownerTaskBackgrounded = false;
    }

    /**
     * Removes the current shield window and clears every shield field. When removal throws, it
     * returns false, keeping the fields and marking the state UNKNOWN. A view that was never
     * attached and has no parent is simply forgotten.
     */
    private static boolean invalidateShieldWindow(Activity activity, String reason) {
        View view = shieldView.get();
        WindowManager manager = shieldWindowManager;
        clearShieldFrameAttachListener();
        if (view != null && manager != null && (view.isAttachedToWindow() || view.getParent() != null)) {
            try {
                manager.removeViewImmediate(view);
            } catch (RuntimeException error) {
                // 无法移除旧窗口时状态不明。
                shieldWindowState = ShieldWindowState.UNKNOWN;
                Log.e(
                    LOG_TAG,
                    "window_invalidate_failed reason=" + reason + " type=" +
                        error.getClass().getSimpleName()
                );
                return false;
            }
        }
        shieldView = new WeakReference<>(null);
        shieldWindowManager = null;
        shieldLayoutParams = null;
        shieldWindowToken = null;
        shieldWindowState = ShieldWindowState.DETACHED;
        trace(activity, "window_invalidated reason=" + reason);
        return true;
    }

    /**
     * Reads state without side effects, in priority order: backgrounded task, confirmed visible
     * shield, then confirmed hidden shield, which reports ready while protection is still required
     * or requested. Anything else, including both pending states, reports failed.
     */
    private static String currentResult() {
        if (isOwner(ownerActivity.get()) && ownerTaskBackgrounded && !ownerForeground) {
            return RESULT_PROTECTED_TASK;
        }
        if (shieldWindowState == ShieldWindowState.VISIBLE) {
            return RESULT_PROTECTED_NATIVE;
        }
        if (shieldWindowState == ShieldWindowState.HIDDEN ||
            shieldWindowState == ShieldWindowState.HIDDEN_SAFE_OWNER) {
            // 保护窗已隐藏但仍需要保护时报告 ready。
            return shieldRequired || shieldVisibleRequested ? RESULT_READY :
                shieldWindowState == ShieldWindowState.HIDDEN_SAFE_OWNER ?
                    RESULT_RELEASED_SAFE_OWNER : RESULT_RELEASED;
        }
        return RESULT_FAILED;
    }

    /**
     * Adds a one-shot pre-draw listener that logs the next draw after resume and removes itself;
     * returning true lets that draw proceed.
     */
    private static void traceFirstPreDraw(Activity activity) {
        if (!isOwner(activity)) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        ViewTreeObserver observer = decor.getViewTreeObserver();
        if (!observer.isAlive()) {
            return;
        }
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver currentObserver = decor.getViewTreeObserver();
                if (currentObserver.isAlive()) {
                    currentObserver.removeOnPreDrawListener(this);
                }
                trace(activity, "resume_first_predraw");
                return true;
            }
        });
    }

    /**
     * Logs an event together with the main shield flags and state; every call also queries
     * PowerManager and KeyguardManager.
     */
    private static void trace(Activity activity, String event) {
        WindowManager.LayoutParams layout = shieldLayoutParams;
        String alpha = layout == null ? "none" : String.valueOf(layout.alpha);
        Log.i(
            LOG_TAG,
            event + " t=" + SystemClock.uptimeMillis() +
                " activity=" + activity.getClass().getSimpleName() +
                " required=" + shieldRequired +
                " trusted=" + trustedSystemUiActive +
                " committed=" + shieldWindowState +
                " owner_suppressed=" + ownerContentProtected(activity) +
                " alpha=" + alpha +
                " screen_or_keyguard=" + isScreenOffOrKeyguardLocked(activity)
        );
    }

    /**
     * Tears down the owner's shield window and listeners. The epoch, view and manager are read
     * before the UI step, and the step only acts if the same owner and epoch are still current, so
     * a posted teardown cannot remove a window created for a later owner.
     */
    private static void destroyOwnerWindow(Activity activity) {
        // 只清理仍属于同一 owner 与同一纪元的保护窗。
        long destroyedEpoch = ownerEpoch;
        View view = shieldView.get();
        WindowManager manager = shieldWindowManager;
        runOnUiThread(activity, () -> {
            if (ownerActivity.get() != activity || ownerEpoch != destroyedEpoch) {
                return;
            }
            detachWindowFocusListener();
            clearShieldAttachListener();
            clearShieldFrameAttachListener();
            boolean removed = true;
            if (view != null && manager != null && (view.isAttachedToWindow() || view.getParent() != null)) {
                try {
                    manager.removeViewImmediate(view);
                } catch (RuntimeException error) {
                    // Removal failed: the state becomes UNKNOWN and owner content is hidden, while
                    // the fields and suppression tracking are kept.
                    removed = false;
                    shieldWindowState = ShieldWindowState.UNKNOWN;
                    suppressOwnerContent(activity, "window_remove_failed");
                    Log.w(LOG_TAG, "window_remove_failed type=" + error.getClass().getSimpleName());
                }
            }
            if (removed) {
                // The owner and epoch are checked again after removal, before the fields are
                // cleared.
                if (ownerActivity.get() != activity || ownerEpoch != destroyedEpoch) {
                    return;
                }
                shieldView = new WeakReference<>(null);
                shieldWindowManager = null;
                shieldLayoutParams = null;
                shieldWindowToken = null;
                shieldWindowState = ShieldWindowState.DETACHED;
            }
            // The show request and deferral are cleared whether or not removal worked.
            shieldVisibleRequested = false;
            deferShieldVisibilityUntilStopped = false;
            if (recentsSnapshotDisabledActivity.get() == activity) {
                recentsSnapshotDisabledActivity = new WeakReference<>(null);
            }
            if (removed && suppressedOwnerActivity.get() == activity) {
                clearOwnerSuppressionTracking();
            }
        });
    }

    /**
     * Runs immediately on the main thread and otherwise posts through the activity; callers that
     * need the work finished before they return must already be on the main thread.
     */
    private static void runOnUiThread(Activity activity, Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        activity.runOnUiThread(action);
    }

    /**
     * Increments, wrapping from Long.MAX_VALUE to 1 so counters never become 0 or negative;
     * acceptCommand and notifyResumeRequired treat 0 and below as unset.
     */
    private static long nextPositive(long value) {
        return value == Long.MAX_VALUE ? 1L : value + 1L;
    }
}
