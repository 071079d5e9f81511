/*
 * Derives every licence answer from the static HostConfig.edition. UNLIMITED is unlocked and
 * premium, while FREE is locked, limited, free and ad-enabled. Trial, subscription, availability
 * and direct upgrade are always false, and start, grantAdFreePeriod and onEggHuntComplete do
 * nothing.
 */
package yo.host.build;

import rs.lib.event.Signal;

/**
 * Licence, purchase, premium, billing, store and ad state. The full version is the UNLIMITED
 * edition; the store sells nothing here (billing answers unpaid, no trial is held), so a FREE
 * edition stays locked and limited.
 */
public class PurchaseState {
    public Signal onChange = new Signal();
    /**
     * An alias of onChange, not a second signal, so listeners added through either name receive
     * the same dispatches.
     */
    public Signal changeSignal = onChange;

    public void start() {
    }

    public boolean isUnlocked() {
        return HostConfig.edition == HostConfig.Edition.UNLIMITED;
    }

    public boolean isLocked() {
        return !isUnlocked();
    }

    public boolean isTrialActive() {
        return false;
    }

    /**
     * Forecast days left to a locked user: none.
     */
    public int getRemainingDays() {
        return 0;
    }

    public boolean isLimited() {
        return isLocked();
    }

    /**
     * -1 means no limit.
     */
    public int getLimitedDaysCount() {
        // For example, a FREE edition gives 0 days, and an UNLIMITED edition gives -1.
        return isLimited() ? getRemainingDays() : -1;
    }

    public boolean isFree() {
        return isLocked();
    }

    public boolean isFreeVersion() {
        return HostConfig.isFreeEdition();
    }

    public boolean isPremium() {
        return isUnlocked();
    }

    public boolean isSubscribed() {
        return false;
    }

    public boolean isSubscriptionPowered() {
        return false;
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean isDirectUpgrade() {
        return false;
    }

    /**
     * Ads are shown to limited users only.
     */
    public boolean isEnabled() {
        return isLimited();
    }

    /**
     * Rewards are granted by the store, which grants nothing here.
     */
    public void grantAdFreePeriod() {
    }

    public void onEggHuntComplete() {
    }
}
