/*
 * Moderates public chat: bypassing players pass untouched, muted players and blocked or blank
 * messages are cancelled, and the rest is either rewritten in place or held for AI review. When
 * the gate holds content the original event is cancelled, and after a successful review the
 * message is sent to the recipients captured at chat time, formatted the same way, each delivery
 * scheduled for that recipient.
 */
package dev.pelnonex.contentguard.chat;

import dev.pelnonex.contentguard.admin.PermissionManager;
import dev.pelnonex.contentguard.ai.AIReviewService;
import dev.pelnonex.contentguard.api.ContentGuardApi;
import dev.pelnonex.contentguard.core.ServerScheduler;
import dev.pelnonex.contentguard.filter.WordFilter;
import dev.pelnonex.contentguard.moderation.AIContentGate;
import dev.pelnonex.contentguard.moderation.ModerationManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class ChatListener implements Listener {
    private final ChatProcessor processor;
    private final PermissionManager permissions;
    private final AIContentGate gate;
    private final ServerScheduler scheduler;
    private final ModerationManager moderation;
    public ChatListener(ContentGuardApi api, PermissionManager permissions, AIContentGate gate, ServerScheduler scheduler, ModerationManager moderation) {
        this.processor = new ChatProcessor(api);
        this.permissions = permissions; this.gate = gate; this.scheduler = scheduler; this.moderation = moderation;
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (permissions.cachedBypass(event.getPlayer())) return;
        Player player = event.getPlayer();
        if (moderation.muted(player)) { event.setCancelled(true); return; }
        WordFilter.Result result = processor.process(event.getMessage());
        ModerationManager.Decision local = moderation.local(player, "CHAT", result);
        if (local.blocked() || local.text().isBlank()) { event.setCancelled(true); return; }
        AIReviewService service = gate.snapshot();
        if (gate.holdsContent(service)) {
            event.setCancelled(true);
            // Recipients and format are copied here so the callback can render and deliver the
            // message without the event.
            List<Player> recipients = List.copyOf(event.getRecipients());
            String format = event.getFormat();
            gate.review(service, player, "CHAT", result.original(), local.text(), () -> {
                // The format takes the display name and the accepted text as its two arguments, so
                // "<%1$s> %2$s" with Alex and "hi" gives "<Alex> hi".
                String rendered = String.format(format, player.getDisplayName(), local.text());
                UUID sender = player.getUniqueId();
                // A scheduling rejection or illegal state ends delivery to all remaining
                // recipients, not just the current one.
                for (Player recipient : recipients) try {
                    scheduler.entity(recipient, () -> recipient.sendMessage(sender, rendered), () -> {});
                } catch (RejectedExecutionException | IllegalStateException stopping) { break; }
            }, () -> {});
        } else {
            // The message is replaced only when moderation changed it; the review gets no-op
            // callbacks because the chat is delivered normally.
            if (!local.text().equals(result.original())) event.setMessage(local.text());
            gate.review(service, player, "CHAT", result.original(), local.text(), () -> {}, () -> {});
        }
    }
}
