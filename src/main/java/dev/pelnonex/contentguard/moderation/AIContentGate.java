/*
 * Runs an asynchronous AI review of player content and turns its outcome into delivery or discard.
 * Callers take a reviewer with snapshot, check holdsContent, then call review. ModerationManager
 * records the outcome and decides the verdict, and the chosen callback then runs on the player's
 * entity scheduler.
 */
package dev.pelnonex.contentguard.moderation;

import dev.pelnonex.contentguard.admin.PermissionManager;
import dev.pelnonex.contentguard.ai.AIReviewService;
import dev.pelnonex.contentguard.core.ServerScheduler;

import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

/**
 * Sends content to the AI reviewer and, once the review completes, delivers
 * or discards it on the player's scheduler.
 */
public final class AIContentGate {
    private final Supplier<AIReviewService> service;
    private final ServerScheduler scheduler;
    private final ModerationManager moderation;

    public AIContentGate(
            Supplier<AIReviewService> service,
            ServerScheduler scheduler,
            ModerationManager moderation) {
        this.service = service;
        this.scheduler = scheduler;
        this.moderation = moderation;
    }

    public AIReviewService snapshot() {
        return service.get();
    }

    /**
     * True only for AUTO and STRICT; review skips its callbacks in OFF and RECORD.
     */
    public boolean holdsContent(AIReviewService reviewer) {
        AIReviewService.Mode mode = reviewer.mode();
        return mode == AIReviewService.Mode.AUTO || mode == AIReviewService.Mode.STRICT;
    }

    /**
     * The deliver and discard callbacks run on the actor's entity scheduler.
     * In RECORD mode the result is only stored and neither callback runs.
     */
    public void review(
            AIReviewService reviewer,
            Player actor,
            String channel,
            String text,
            String filtered,
            Runnable deliver,
            Runnable discard) {
        // The mode is captured before the asynchronous call, so recording and delivery use the
        // mode the content was submitted under.
        AIReviewService.Mode mode = reviewer.mode();
        if (mode == AIReviewService.Mode.OFF) {
            return;
        }
        PermissionManager.Identity identity = moderation.identity(actor);
        reviewer.review(channel, text).thenAccept(outcome -> {
            boolean allowed = moderation.reviewed(
                    actor, channel, text, filtered, identity, outcome, mode,
                    reviewer.failureAllow());
            if (mode == AIReviewService.Mode.RECORD) {
                return;
            }
            try {
                // The future may complete on any thread, so delivery moves to the actor's
                // scheduler, with discard passed as the fallback task.
                scheduler.entity(actor, () -> {
                    if (allowed) {
                        deliver.run();
                    } else {
                        discard.run();
                        // A null failure means the review rejected the content; otherwise no
                        // review was obtained.
                        actor.sendMessage(outcome.failure() == null
                                ? "青松守护：内容未通过审核。"
                                : "青松守护：审核暂不可用，内容未发送。");
                    }
                }, discard);
            } catch (RejectedExecutionException | IllegalStateException stopped) {
                // If the scheduler refuses the task, discard runs here so the held content is
                // still released.
                discard.run();
            }
        });
    }
}
