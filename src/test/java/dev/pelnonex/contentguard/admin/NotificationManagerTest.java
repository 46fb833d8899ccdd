/*
 * Checks staff alerts for a blocked chat. Holders of the notify permission get one, and only those
 * who also hold the logs permission get the record link. A repeat by the same player within the
 * cooldown sends nothing, while another player's offence alerts again.
 */
package dev.pelnonex.contentguard.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pelnonex.contentguard.Fixture;

import org.junit.jupiter.api.Test;

class NotificationManagerTest {

    @Test
    void staffGetOneAlertPerKeyWithinTheCooldown() throws Exception {
        try (Fixture cg = new Fixture()) {
            cg.run("join Steve pelnonex.contentguard.notify,pelnonex.contentguard.logs",
                    "join Nina pelnonex.contentguard.notify", "join Alex", "join Zed");
            // Joins the awaited log line with all output since the run, so alerts printed before
            // it are searched too.
            String out = cg.run("chat Alex 傻逼", "icg logs").await("#1 Alex CHAT LOCAL HIGH BLOCK") + cg.output();
            assertTrue(out.contains("[Steve] [小慧内容卫士] Alex CHAT HIGH LOCAL 傻逼 [#1] (click: /icg logs 1)"), out);
            assertTrue(out.contains("[Nina] [小慧内容卫士] Alex CHAT HIGH LOCAL 傻逼\n"), out);
            assertFalse(out.contains("[Zed] [小慧"), out);
            cg.run("chat Alex 傻逼 again", "icg logs").await("#2 Alex");
            // Alex's second offence falls within the cooldown, so no alert line of any kind may
            // appear.
            assertFalse(cg.output().contains("[小慧内容卫士]"));
            cg.run("chat Zed 傻逼").await("[Nina] [小慧内容卫士] Zed CHAT HIGH LOCAL 傻逼");
        }
    }
}
