/*
 * Runs the plugin against AIStandIn on a local port and walks ai.yml through AUTO, STRICT, RECORD,
 * an unreachable endpoint and OFF, reloading between each and checking what reaches other players.
 * A second case checks Outcome.allows directly for each mode and failure combination.
 */
package dev.pelnonex.contentguard.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pelnonex.contentguard.Fixture;
import dev.pelnonex.contentguard.ai.AIReviewService.Mode;
import dev.pelnonex.contentguard.ai.AIReviewService.Outcome;
import dev.pelnonex.contentguard.filter.Severity;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ai.AIStandIn;

class AIReviewServiceTest {

    @Test
    void modesHoldRecordOrFollowFailureAllow() throws Exception {
        AIStandIn ai = new AIStandIn(0, List.of("badword=HIGH:ABUSE", "meh=LOW"));
        String endpoint = "http://localhost:" + ai.port() + "/v1/chat/completions";
        // Three Fixture edits: mode to AUTO, a non-empty key, and the endpoint pointed at the
        // local server.
        try (Fixture cg = new Fixture("ai.yml", "mode: 'OFF'", "mode: AUTO", "ai.yml", "api-key: ''", "api-key: key",
                "ai.yml", "https://api.openai.com/v1/chat/completions", endpoint)) {
            cg.run("join Alex", "join Bob");
            cg.run("chat Alex hello").await("[Bob] <Alex> hello");
            cg.run("chat Alex a badword").await("[Alex] 青松守护：内容未通过审核。");
            assertFalse(cg.output().contains("<Alex> a badword"));
            cg.run("cmd Alex /msg Bob fine").await("[Server] Alex issued /msg Bob fine");
            cg.run("book Alex t|fine");
            cg.poll("hand Alex", "Alex holds WRITABLE_BOOK title=t pages=[fine]");
            // reviews=4 counts the chat line, the blocked chat, the /msg and the book page
            // reviewed so far.
            cg.run("icg ai status").await("[CONSOLE] AI mode=AUTO model=gpt-4o-mini inFlight=0 reviews=4 failures=0");
            cg.run("icg ai test a badword").await("AI 测试 safe=false category=ABUSE suggestion=BLOCK");
            cg.run("chat Alex so meh").await("[Bob] <Alex> so meh");

            cg.edit("ai.yml", "mode: AUTO", "mode: STRICT");
            cg.run("icg reload").await("配置已重载");
            // STRICT refuses anything not marked safe, so the line AUTO let through is now
            // refused.
            cg.run("chat Alex so meh").await("[Alex] 青松守护：内容未通过审核。");
            assertFalse(cg.output().contains("<Alex> so meh"));

            cg.edit("ai.yml", "mode: STRICT", "mode: RECORD");
            cg.run("icg reload").await("配置已重载");
            // RECORD delivers the message and writes an AI log row, which poll waits for.
            cg.run("chat Alex more badword").await("[Bob] <Alex> more badword");
            cg.poll("icg logs", "Alex CHAT AI HIGH RECORD");

            // Port 1 has no listener and failure-allow is false, so every review fails with
            // NETWORK and the content is held back.
            cg.edit("ai.yml", "mode: RECORD", "mode: AUTO", "ai.yml", "failure-allow: true", "failure-allow: false",
                    "ai.yml", endpoint, "http://localhost:1/v1/chat/completions");
            cg.run("icg reload").await("配置已重载");
            cg.run("chat Alex hi").await("[Alex] 青松守护：审核暂不可用，内容未发送。");
            cg.poll("icg logs", "- AI API_STATUS HIGH ERROR");
            cg.run("icg ai test").await("AI 测试 NETWORK");

            cg.edit("ai.yml", "mode: AUTO", "mode: OFF");
            cg.run("icg reload").await("配置已重载");
            cg.run("chat Alex hi").await("[Bob] <Alex> hi");
            // 0 is below the minimum of 1, so this reload must fail.
            cg.edit("ai.yml", "timeout-seconds: 10", "timeout-seconds: 0");
            cg.run("icg reload").await("操作失败 ai.yml [timeout-seconds] 需要 1–120 的整数");
        } finally {
            // Stops the local server even when an assertion above fails.
            ai.stop();
        }
    }

    @Test
    void outcomeAllowsByModeAndFailure() {
        Outcome unsafe = new Outcome(new AIReview(false, Severity.HIGH, "ABUSE", AIReview.Suggestion.BLOCK, ""), null);
        Outcome failed = new Outcome(null, "TIMEOUT");
        // Under STRICT an unsafe review is refused even with failOpen true; under AUTO it is
        // allowed even with failOpen false.
        assertFalse(unsafe.allows(Mode.STRICT, true));
        assertTrue(unsafe.allows(Mode.AUTO, false));
        assertTrue(new Outcome(new AIReview(true, Severity.LOW, "NONE", AIReview.Suggestion.ALLOW, ""), null)
                .allows(Mode.STRICT, false));
        // A failure ignores the mode and returns failOpen: true here, false in the next line.
        assertTrue(failed.allows(Mode.STRICT, true));
        assertFalse(failed.allows(Mode.AUTO, false));
    }
}
