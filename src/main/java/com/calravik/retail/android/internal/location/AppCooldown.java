package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.Settings2;
import com.calravik.retail.android.internal.util.Optional;

/**
 * The app-level cooldown: after a match nothing is sent for that many seconds.
 */
final class AppCooldown {

    private AppCooldown() {
    }

    static boolean isActive(Settings2 settings, Clock clock, int cooldownSeconds) {
        Optional<Long> lastMatch = settings.getLastMatchTimestamp();
        return cooldownSeconds > 0 && !lastMatch.isEmpty()
                && clock.currentDate().getTime() < lastMatch.get() + cooldownSeconds * 1000L;
    }
}
