/*
 * Decides and records the results of local word filtering and AI review, then carries out the
 * actions the current rule sets for the severity. local and reviewed build an AuditRecord and pass
 * it to report. report stores it, raises staff notifications, sends alert mail and schedules
 * warnings, mutes and kicks on the player's entity scheduler. Rules, mail service and server name
 * are read from suppliers on each use. Alert mail also fires when one actor reaches the repeat
 * threshold within the rule's window, which is tracked in a shared, synchronized per-actor map.
 */
package dev.pelnonex.contentguard.moderation;

import dev.pelnonex.contentguard.admin.NotificationManager;
import dev.pelnonex.contentguard.admin.PermissionManager;
import dev.pelnonex.contentguard.ai.AIReview;
import dev.pelnonex.contentguard.ai.AIReviewService;
import dev.pelnonex.contentguard.core.ServerScheduler;
import dev.pelnonex.contentguard.database.AuditRecord;
import dev.pelnonex.contentguard.database.RecordRepository;
import dev.pelnonex.contentguard.filter.Severity;
import dev.pelnonex.contentguard.filter.WordFilter;
import dev.pelnonex.contentguard.mail.MailTemplate;
import dev.pelnonex.contentguard.mail.SMTPService;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

public final class ModerationManager {
    public record Decision(String text, boolean blocked) {}
    private record Repetition(long start, int count) {}

    private final Supplier<ModerationRule> rules;
    private final Supplier<SMTPService> mail;
    private final Supplier<String> serverName;
    private final ServerScheduler scheduler;
    private final PermissionManager players;
    private final NotificationManager notifications;
    private final PunishmentAdapter punishments;
    private final RecordRepository repository;
    /**
     * The map is access-ordered, so each get or put moves an actor to the end and pollFirstEntry
     * evicts the actor untouched longest.
     */
    private final LinkedHashMap<String, Repetition> repetitions =
            new LinkedHashMap<>(16, 0.75f, true);

    public ModerationManager(
            Supplier<ModerationRule> rules,
            Supplier<SMTPService> mail,
            Supplier<String> serverName,
            ServerScheduler scheduler,
            PermissionManager players,
            RecordRepository repository,
            PunishmentAdapter punishments) {
        this.rules = rules;
        this.mail = mail;
        this.serverName = serverName;
        this.scheduler = scheduler;
        this.players = players;
        this.repository = repository;
        this.punishments = punishments;
        notifications = new NotificationManager(players, scheduler);
    }

    public boolean muted(Player player) {
        PermissionManager.Identity identity = players.identity(player);
        if (identity != null && punishments.muted(identity.id())) {
            tell(player, "青松守护：你暂时无法发言。");
            return true;
        }
        return false;
    }

    public Decision local(Player player, String channel, WordFilter.Result result) {
        // When nothing is rejected and nothing matched, the original text passes without any
        // record.
        if (!result.rejected() && result.hits().isEmpty()) {
            return new Decision(result.original(), false);
        }
        // top is null only when there are no hits, which here implies a rejected result, and the
        // rejected branches below never read it.
        WordFilter.Hit top = result.hits().stream()
                .max(Comparator.comparing(hit -> hit.rule().severity()))
                .orElse(null);
        // A rejected result is treated as HIGH severity and categorized by its limit's name.
        Severity level = result.rejected() ? Severity.HIGH : top.rule().severity();
        String category = result.rejected() ? result.limit().name() : top.rule().category();
        ModerationRule rule = rules.get();
        Set<ModerationRule.Action> actions = rule.actions(level);
        boolean blocked = result.rejected() || actions.contains(ModerationRule.Action.BLOCK);
        boolean replacing = actions.contains(ModerationRule.Action.REPLACE);
        String text = replacing ? result.filtered() : result.original();
        // A replacement that leaves only whitespace, such as filtering that removes every
        // character, is blocked instead of sent.
        if (replacing && text.isBlank()) {
            blocked = true;
        }
        // The stored filtered text is empty for blocked messages, and the action label prefers
        // BLOCK, then REPLACE, then ALLOW.
        AuditRecord entry = entry(player, channel, "LOCAL", level, category,
                result.original(), blocked ? "" : text, "",
                blocked ? "BLOCK" : replacing ? "REPLACE" : "ALLOW", result.hits());
        report(player, entry, level, rule, actions, true);
        return new Decision(text, blocked);
    }

    public boolean reviewed(
            Player player,
            String channel,
            String original,
            String filtered,
            PermissionManager.Identity identity,
            AIReviewService.Outcome outcome,
            AIReviewService.Mode mode,
            boolean failOpen) {
        AIReview review = outcome.review();
        ModerationRule rule = rules.get();
        if (review == null) {
            // A CLOSED failure is not logged as an operational error, while other failures are; in
            // both cases the outcome alone decides, using failOpen.
            if (!"CLOSED".equals(outcome.failure())) {
                operational("AI", outcome.failure(), rule);
            }
            return outcome.allows(mode, failOpen);
        }
        Set<ModerationRule.Action> actions = rule.actions(review.level());
        // Only AUTO adds its own check. An unsafe review whose level maps to BLOCK is refused even
        // if the outcome allows it. For example, an unsafe HIGH review under AUTO, with BLOCK
        // configured for HIGH, returns false.
        boolean allowed = outcome.allows(mode, failOpen)
                && (mode != AIReviewService.Mode.AUTO
                || review.safe()
                || !actions.contains(ModerationRule.Action.BLOCK));
        AuditRecord entry = entry(identity, channel, "AI", review.level(), review.category(),
                original, allowed ? filtered : "", review.reason(),
                mode == AIReviewService.Mode.RECORD ? "RECORD" : allowed ? "ALLOW" : "BLOCK",
                List.of());
        // Safe reviews are only stored, so no notification, mail, repeat count or punishment
        // follows.
        if (review.safe()) {
            repository.insert(entry);
        } else {
            // In RECORD mode enforce is false, so warnings, mutes and kicks are skipped, while
            // storing, notification and mail still happen.
            report(player, entry, review.level(), rule, actions,
                    mode != AIReviewService.Mode.RECORD);
            // An allowed AUTO message with a WARN suggestion gets one warning, unless the rule's
            // WARN action already sent one through report.
            if (mode == AIReviewService.Mode.AUTO
                    && allowed
                    && review.suggestion() == AIReview.Suggestion.WARN
                    && !actions.contains(ModerationRule.Action.WARN)) {
                tell(player, "青松守护：请遵守本服内容规范。");
            }
        }
        return allowed;
    }

    private AuditRecord entry(
            Player player,
            String channel,
            String type,
            Severity level,
            String category,
            String original,
            String filtered,
            String reason,
            String action,
            List<WordFilter.Hit> hits) {
        return entry(identity(player), channel, type, level, category, original, filtered,
                reason, action, hits);
    }

    /**
     * This is package-private so AIContentGate can resolve the identity before the review runs
     * asynchronously.
     */
    PermissionManager.Identity identity(Player player) {
        return players.identity(player);
    }

    private AuditRecord entry(
            PermissionManager.Identity actor,
            String channel,
            String type,
            Severity level,
            String category,
            String original,
            String filtered,
            String reason,
            String action,
            List<WordFilter.Hit> hits) {
        // A missing identity becomes "-" for both id and name, which also keeps the entry out of
        // repeat counting.
        return new AuditRecord(Instant.now(),
                actor == null ? "-" : actor.id().toString(),
                actor == null ? "-" : actor.name(), channel, type, level.name(), category,
                RecordRepository.clip(original, 32_768),
                RecordRepository.clip(filtered, 32_768), reason, action, hits);
    }

    private void report(
            Player actor,
            AuditRecord entry,
            Severity level,
            ModerationRule rule,
            Set<ModerationRule.Action> actions,
            boolean enforce) {
        // AI entries are always stored, and local ones only with the RECORD action; otherwise -1
        // is used as the row id.
        CompletableFuture<Long> stored = actions.contains(ModerationRule.Action.RECORD)
                || entry.kind().equals("AI")
                ? repository.insert(entry)
                : CompletableFuture.completedFuture(-1L);
        if (rule.notifyEnabled()
                && actions.contains(ModerationRule.Action.NOTIFY)
                && level.compareTo(rule.notifyMinimum()) >= 0) {
            // The alert waits for the insert so it can carry the row id; whenComplete also fires
            // on failure, and then id is null.
            stored.whenComplete((id, error) -> notifications.alert(entry, id,
                    rule.notifyCooldown()));
        }
        // The count is taken before and independently of the EMAIL check, so every reported
        // violation advances the actor's repeat count.
        boolean reachedRepeatThreshold = repeated(entry.actorId(), rule);
        if (actions.contains(ModerationRule.Action.EMAIL) || reachedRepeatThreshold) {
            submitAlert(entry);
        }
        if (enforce && (actions.contains(ModerationRule.Action.WARN)
                || actions.contains(ModerationRule.Action.MUTE)
                || actions.contains(ModerationRule.Action.KICK))) {
            // One task on the player's scheduler applies warn, mute and kick, in that order.
            onPlayer(actor, () -> {
                if (actions.contains(ModerationRule.Action.WARN)) {
                    actor.sendMessage("青松守护：请遵守本服内容规范。");
                }
                if (actions.contains(ModerationRule.Action.MUTE)) {
                    punishments.mute(actor, rule.muteFor());
                }
                if (actions.contains(ModerationRule.Action.KICK)) {
                    punishments.kick(actor, "请遵守本服内容规范。");
                }
            });
        }
    }

    /**
     * Stores an API_STATUS record with actor "-" and mails it when operational email is on, except
     * for the RATE_LIMIT, QUEUE_FULL and INPUT_LIMIT reasons.
     */
    public void operational(String service, String reason, ModerationRule rule) {
        AuditRecord status = new AuditRecord(Instant.now(), "-", "-", service,
                "API_STATUS", "HIGH", "OPERATIONAL", "", "", reason, "ERROR", List.of());
        repository.insert(status);
        if (rule.operationalEmail()
                && !Set.of("RATE_LIMIT", "QUEUE_FULL", "INPUT_LIMIT").contains(reason)) {
            submitAlert(status);
        }
    }

    private void submitAlert(AuditRecord record) {
        // The mail service is read on each alert, and a disabled service drops the alert without
        // recording anything.
        SMTPService smtp = mail.get();
        if (!smtp.enabled()) {
            return;
        }
        // Records that share actor, channel, level and category share a key; an operational AI
        // failure gives "-/AI/HIGH/OPERATIONAL".
        String key = record.actorId() + "/" + record.channel() + "/"
                + record.level() + "/" + record.category();
        smtp.enqueue(new MailTemplate(key, serverName.get(), record.actor(),
                        record.actorId(), record.time(), record.channel(), record.level(),
                        record.original(), record.filtered(), record.kind(),
                        record.reasoning(), record.action()))
                .thenAccept(receipt -> recordMail(record.actor(), receipt));
    }

    public void recordMail(String actor, SMTPService.Receipt receipt) {
        repository.insert(new AuditRecord(Instant.now(), "-", actor, "SMTP", "MAIL", "LOW",
                "SMTP", "", "", "attempts=" + receipt.attempts()
                + " grouped=" + receipt.grouped(), receipt.status(), List.of()));
    }

    private boolean repeated(String actor, ModerationRule rule) {
        // Entries without an identity are not counted, and a threshold of 0 turns counting off.
        if (actor.equals("-") || rule.repeatedViolations() == 0) {
            return false;
        }
        synchronized (repetitions) {
            long now = System.nanoTime();
            Repetition previous = repetitions.get(actor);
            // A run restarts at count 1 once its window has passed since the first violation. With
            // threshold 3 and a 600 s window, violations at 0, 100 and 200 s make the third call
            // return true. A fourth at 300 s returns false, and one at 650 s starts a new run.
            Repetition active = previous == null
                    || now - previous.start() >= rule.repeatedWindow().toNanos()
                    ? new Repetition(now, 1)
                    : new Repetition(previous.start(), previous.count() + 1);
            repetitions.put(actor, active);
            if (repetitions.size() > 4_096) {
                repetitions.pollFirstEntry();
            }
            return active.count() == rule.repeatedViolations();
        }
    }

    public void tell(Player actor, String message) {
        onPlayer(actor, () -> actor.sendMessage(message));
    }

    /**
     * Rejected scheduling is ignored and the fallback is a no-op, so the message or punishment is
     * dropped if it cannot run.
     */
    private void onPlayer(Player actor, Runnable action) {
        try {
            scheduler.entity(actor, action, () -> { });
        } catch (IllegalStateException | RejectedExecutionException ignored) {
        }
    }
}
