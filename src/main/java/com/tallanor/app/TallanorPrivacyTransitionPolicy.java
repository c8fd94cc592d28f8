/*
 * Remembers one explicit user leave and uses it at most once to decide whether showing the visible
 * privacy shield may be deferred.
 */
package com.tallanor.app;

/**
 * Tracks an explicit user leave that may defer showing the visible privacy shield once.
 */
final class TallanorPrivacyTransitionPolicy {
    private boolean explicitUserLeavePending = false;

    void recordExplicitUserLeave() {
        explicitUserLeavePending = true;
    }

    boolean consumeShouldDeferVisibleShield(
            boolean ownerForeground,
            boolean shieldRequired,
            boolean shieldVisibleRequested,
            boolean trustedSystemUiActive,
            boolean canDeferUntilStopped
    ) {
        boolean pending = explicitUserLeavePending;
        // Cleared on every call, whatever the result, so one recorded leave can defer the shield
        // at most once.
        explicitUserLeavePending = false;
        return pending
                && ownerForeground
                && !shieldRequired
                && !shieldVisibleRequested
                && !trustedSystemUiActive
                && canDeferUntilStopped;
    }

    void clearExplicitUserLeave() {
        explicitUserLeavePending = false;
    }
}
