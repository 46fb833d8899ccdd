/*
 * Sends staff alerts for audit records, throttled per key of actor id, channel, level and
 * category. A key seen again within the cooldown is dropped before any message is built. Otherwise
 * a clipped, sanitized preview is scheduled for each cached online player, and the notify
 * permission is checked inside that player's task. Viewers who can also read logs get a clickable
 * line that runs /icg logs with the record id.
 */
package dev.pelnonex.contentguard.admin;

import dev.pelnonex.contentguard.core.ServerScheduler;
import dev.pelnonex.contentguard.database.AuditRecord;
import dev.pelnonex.contentguard.database.RecordRepository;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.concurrent.RejectedExecutionException;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public final class NotificationManager {

    private final PermissionManager players;

    private final ServerScheduler scheduler;

    /**
     * Maps each key to its last alert time in nanoseconds, in access order, so removing the first
     * entry once the map holds more than 1024 evicts the least recently touched key.
     */
    private final LinkedHashMap<String, Long> recent = new LinkedHashMap<>(16, 0.75F, true);

    public NotificationManager(final PermissionManager players, final ServerScheduler scheduler) {
        this.players = players;
        this.scheduler = scheduler;
    }

    public void alert(final AuditRecord record, final Long id, final Duration cooldown) {
        final String key = record.actorId() + "/" + record.channel() + "/" + record.level() + "/" + record.category();
        // The check and the update share one lock, so two threads cannot both pass the cooldown
        // for the same key.
        synchronized (recent) {
            final long now = System.nanoTime();
            final Long previous = recent.get(key);
            // nanoTime is monotonic, so the elapsed time is unaffected by wall-clock changes; with
            // a 30 s cooldown, an alert 10 s after the previous one for the same key is dropped.
            if (previous != null && now - previous < cooldown.toNanos()) {
                return;
            }
            recent.put(key, now);
            if (recent.size() > 1024) {
                recent.pollFirstEntry();
            }
        }
        // The filtered text is preferred, with a fall back to the original when it is empty.
        // Control characters and the section sign, which starts chat formatting codes, are
        // replaced with spaces.
        final String preview = RecordRepository.clip(record.filtered().isEmpty() ? record.original() : record.filtered(), 75)
                .replaceAll("[\\p{Cntrl}§]", " ");
        final String summary = "[小慧内容卫士] " + record.actor() + ' ' + record.channel() + ' ' + record.level() + ' '
                + record.kind() + ' ' + preview;
        for (final Player player : players.online()) {
            try {
                scheduler.entity(player, () -> {
                    if (!player.hasPermission(PermissionManager.NOTIFY)) {
                        return;
                    }
                    // Only a positive id produces a link; a null or non-positive id, or a viewer
                    // without LOGS, gets plain text.
                    if (id != null && id > 0 && player.hasPermission(PermissionManager.LOGS)) {
                        final TextComponent clickable = new TextComponent(summary + " [#" + id + ']');
                        clickable.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/icg logs " + id));
                        player.spigot().sendMessage(clickable);
                    } else {
                        player.sendMessage(summary);
                    }
                }, () -> {
                });
            } catch (final IllegalStateException | RejectedExecutionException stopped) {
                // Once the scheduler refuses a task, the remaining players are skipped.
                return;
            }
        }
    }
}
