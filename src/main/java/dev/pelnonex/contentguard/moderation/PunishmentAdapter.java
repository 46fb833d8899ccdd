/*
 * Punishment operations ModerationManager relies on: mute lookup by UUID, timed mute and kick.
 */
package dev.pelnonex.contentguard.moderation;

import java.time.Duration;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface PunishmentAdapter {
    boolean muted(UUID player);
    void mute(Player player, Duration duration);
    void kick(Player player, String reason);
}
