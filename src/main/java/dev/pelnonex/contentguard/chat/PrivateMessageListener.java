/*
 * Moderates private message commands by splitting them into a command prefix and a message body,
 * filtering only the body and rebuilding the command from the prefix and the accepted text.
 * Commands whose label is in neither label set pass unchanged. Held content cancels the command
 * and replays it as the player once the AI review succeeds; otherwise the command text is
 * rewritten in place and reviewed in parallel.
 */
package dev.pelnonex.contentguard.chat;

import dev.pelnonex.contentguard.admin.PermissionManager;
import dev.pelnonex.contentguard.ai.AIReviewService;
import dev.pelnonex.contentguard.api.ContentGuardApi;
import dev.pelnonex.contentguard.filter.WordFilter;
import dev.pelnonex.contentguard.moderation.AIContentGate;
import dev.pelnonex.contentguard.moderation.ModerationManager;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class PrivateMessageListener implements Listener {
    /**
     * The label and the rest must be separated by whitespace; DOTALL lets the rest span newlines.
     */
    private static final Pattern COMMAND = Pattern.compile("^/([^\\s]+)\\s+(.*)$", Pattern.DOTALL);
    private static final Pattern RECIPIENT = Pattern.compile("^(\\S+)\\s+(.*)$", Pattern.DOTALL);
    private static final Set<String> MESSAGE = Set.of("msg", "tell", "w", "m", "pm", "message", "whisper");
    private static final Set<String> REPLY = Set.of("r", "reply");
    private final ChatProcessor processor;
    private final PermissionManager permissions;
    private final AIContentGate gate;
    private final ModerationManager moderation;
    public PrivateMessageListener(ContentGuardApi api, PermissionManager permissions, AIContentGate gate, ModerationManager moderation) {
        this.processor = new ChatProcessor(api);
        this.permissions = permissions; this.gate = gate; this.moderation = moderation;
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Permissions are refreshed first so the cached bypass check that follows reflects the
        // current state.
        permissions.refresh(event.getPlayer());
        if (permissions.cachedBypass(event.getPlayer())) return;
        Message parsed = parse(event.getMessage());
        if (parsed == null) return;
        Player player = event.getPlayer();
        if (moderation.muted(player)) { event.setCancelled(true); return; }
        WordFilter.Result result = processor.process(parsed.content());
        ModerationManager.Decision local = moderation.local(player, "PRIVATE_MESSAGE", result);
        if (local.blocked() || local.text().isBlank()) { event.setCancelled(true); return; }
        AIReviewService service = gate.snapshot();
        if (gate.holdsContent(service)) {
            event.setCancelled(true);
            // The leading slash is dropped because performCommand takes the command without it, so
            // "/msg Alex hi" is replayed as "msg Alex " plus the accepted text.
            String command = parsed.prefix().substring(1) + local.text();
            gate.review(service, player, "PRIVATE_MESSAGE", result.original(), local.text(), () -> player.performCommand(command), () -> {});
        } else {
            if (!local.text().equals(result.original())) event.setMessage(parsed.prefix()+local.text());
            gate.review(service, player, "PRIVATE_MESSAGE", result.original(), local.text(), () -> {}, () -> {});
        }
    }

    static Message parse(String command) {
        // Commands longer than 32768 characters are not treated as messages.
        if (command.length() > 32768) return null;
        Matcher matcher = COMMAND.matcher(command);
        if (!matcher.matches()) return null;
        String label = matcher.group(1).toLowerCase(Locale.ROOT);
        // Strip a namespace such as "minecraft:" from the command label.
        int colon = label.indexOf(':');
        if (colon >= 0) label = label.substring(colon+1);
        // Reply commands carry no recipient, so "/r hello" splits into "/r " and "hello".
        if (REPLY.contains(label)) return new Message(command.substring(0, matcher.start(2)), matcher.group(2));
        if (!MESSAGE.contains(label)) return null;
        Matcher recipient = RECIPIENT.matcher(matcher.group(2));
        if (!recipient.matches()) return null;
        // The body starts at the argument start plus its offset inside the arguments: in "/tell
        // Bob  hi" that is 6 + 5 = 11, giving prefix "/tell Bob  " and body "hi".
        int content = matcher.start(2) + recipient.start(2);
        return new Message(command.substring(0, content), command.substring(content));
    }

    /**
     * The prefix keeps the slash, label, any recipient and the separating whitespace exactly as
     * typed.
     */
    record Message(String prefix, String content) {}
}
