/*
 * Runs the plug-in through Fixture with alerts mailed to a GreenMail SMTP server on a free port,
 * then checks the inbox. It follows a console test mail, two CRITICAL chats grouped into one mail,
 * a MEDIUM alert after Bob repeats a message, an API_STATUS alert once the AI endpoint points
 * nowhere, and a failed test mail after the SMTP port is broken.
 */
package dev.pelnonex.contentguard.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import dev.pelnonex.contentguard.Fixture;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class SMTPServiceTest {
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Test
    void alertsAreGroupedSentAndRecorded() throws Exception {
        // The arguments run in triples of file, text and replacement. SMTP is switched on at
        // GreenMail's port without TLS, grouping shortens to one second, evil becomes a CRITICAL
        // word, repeat-count drops to 2, and CRITICAL keeps only BLOCK and EMAIL.
        try (Fixture cg = new Fixture("smtp.yml", "enabled: false", "enabled: true", "smtp.yml", "port: 587",
                "port: " + smtp.getSmtp().getPort(), "smtp.yml", "security: STARTTLS", "security: NONE",
                "smtp.yml", "group-seconds: 60", "group-seconds: 1", "words.yml", "rules:\n",
                "rules:\n  - {word: evil, severity: CRITICAL}\n", "rules.yml", "repeat-count: 5", "repeat-count: 2",
                "rules.yml", "CRITICAL: [BLOCK, RECORD, WARN, NOTIFY, EMAIL, MUTE]", "CRITICAL: [BLOCK, EMAIL]")) {
            cg.run("icg email test").await("[CONSOLE] SMTP 测试 SENT attempts=1");
            cg.poll("icg player CONSOLE", "CONSOLE SMTP MAIL LOW SENT");

            cg.run("join Alex", "join Bob", "chat Alex evil", "chat Alex evil one");
            // waitForIncomingEmail counts every message received so far, so 2 means the test mail
            // plus one alert, which sits at index 1.
            assertTrue(smtp.waitForIncomingEmail(10_000, 2));
            MimeMessage grouped = smtp.getReceivedMessages()[1];
            // ×2 counts both evil messages from Alex gathered within the one-second group.
            assertEquals("[小慧内容卫士] Minecraft LOCAL CRITICAL Alex ×2", grouped.getSubject());
            assertTrue(GreenMailUtil.getBody(grouped).contains("evil one"));
            cg.poll("icg logs 3", "结果 SENT attempts=1 grouped=2");

            cg.run("chat Bob fuck", "chat Bob fuck");
            assertTrue(smtp.waitForIncomingEmail(10_000, 3));
            assertEquals("[小慧内容卫士] Minecraft LOCAL MEDIUM Bob", smtp.getReceivedMessages()[2].getSubject());

            cg.edit("ai.yml", "mode: 'OFF'", "mode: RECORD", "ai.yml", "https://api.openai.com/v1/chat/completions",
                    "http://localhost:1/");
            cg.run("icg reload").await("配置已重载");
            cg.run("chat Bob hello");
            assertTrue(smtp.waitForIncomingEmail(10_000, 4));
            assertEquals("[小慧内容卫士] Minecraft API_STATUS HIGH -", smtp.getReceivedMessages()[3].getSubject());

            cg.edit("smtp.yml", "port: " + smtp.getSmtp().getPort(), "port: 1", "smtp.yml", "max-attempts: 3", "max-attempts: 2");
            cg.run("icg reload").await("配置已重载");
            // With max-attempts 2 the mail to port 1 is tried twice before being reported FAILED.
            cg.run("icg email test").await("[CONSOLE] SMTP 测试 FAILED attempts=2");
        }
    }
}
