/*
 * Records when each player's named ability comes off cooldown as an absolute wall-clock time in
 * milliseconds, keyed by player id and lowercased ability name, and reports the time left, clamped
 * at zero.
 */
package com.solrotor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CooldownManager {
    private final Map<String, Long> cooldownEnds = new HashMap<>();

    public long getRemainingMillis(UUID playerId, String ability) {
        long now = System.currentTimeMillis();
        long end = cooldownEnds.getOrDefault(key(playerId, ability), 0L);
        return Math.max(0L, end - now);
    }

    public void start(UUID playerId, String ability, int seconds) {
        // Zero or negative seconds leave any running cooldown unchanged.
        if (seconds <= 0) {
            return;
        }
        cooldownEnds.put(key(playerId, ability), System.currentTimeMillis() + (seconds * 1000L));
    }

    public void clear() {
        cooldownEnds.clear();
    }

    private String key(UUID playerId, String ability) {
        return playerId + ":" + ability.toLowerCase();
    }
}
