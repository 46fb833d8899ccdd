/*
 * Keeps mutes in memory as System.nanoTime deadlines keyed by player UUID and expires them lazily
 * when muted is queried; kicks go straight to the player.
 */
package dev.pelnonex.contentguard.moderation;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class LocalPunishments implements PunishmentAdapter {
    private final LinkedHashMap<UUID, Long> mutes = new LinkedHashMap<>();

    @Override
    public boolean muted(UUID player) {
        synchronized (mutes) {
            Long until = mutes.get(player);
            if (until == null) {
                return false;
            }
            // Subtracting before comparing stays correct if nanoTime wraps, and an expired entry
            // is removed on this read.
            if (System.nanoTime() - until >= 0L) {
                mutes.remove(player);
                return false;
            }
            return true;
        }
    }

    @Override
    public void mute(Player player, Duration duration) {
        synchronized (mutes) {
            mutes.put(player.getUniqueId(), System.nanoTime() + duration.toNanos());
            // The table is capped at 8,192 entries, and the oldest insertion is evicted even if
            // its mute is still active.
            if (mutes.size() > 8_192) {
                mutes.pollFirstEntry();
            }
        }
    }

    @Override
    public void kick(Player player, String reason) {
        player.kickPlayer(reason);
    }
}
