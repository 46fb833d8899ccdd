/*
 * Checks that whisper commands are rewritten with the message masked or cancelled when the text is
 * blocked. It also checks how parse splits a command into its label-and-recipient prefix and its
 * content.
 */
package dev.pelnonex.contentguard.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.pelnonex.contentguard.Fixture;

import org.junit.jupiter.api.Test;

class PrivateMessageListenerTest {

    @Test
    void messagesGoOnMaskedOrAreCancelled() throws Exception {
        try (Fixture cg = new Fixture()) {
            cg.run("join Alex", "join Bob");
            cg.run("cmd Alex /msg Bob fuck you").await("[Server] Alex issued /msg Bob *** you");
            // A namespaced tell is also matched, and the cancelled command is never logged as
            // issued.
            cg.run("cmd Alex /minecraft:tell Bob 傻逼").await("[Alex] 青松守护：请遵守本服内容规范。");
            assertFalse(cg.output().contains("issued"));
            cg.run("cmd Alex /r fuck").await("[Server] Alex issued /r ***");
        }
    }

    @Test
    void parseFindsTheContentAfterLabelAndRecipient() {
        // The label is matched case-insensitively, and the prefix keeps the label and recipient
        // with its trailing space.
        assertEquals(new PrivateMessageListener.Message("/MSG Bob ", "hi there"),
                PrivateMessageListener.parse("/MSG Bob hi there"));
        assertEquals(new PrivateMessageListener.Message("/essentials:whisper Bob ", "hi"),
                PrivateMessageListener.parse("/essentials:whisper Bob hi"));
        // A reply takes no recipient, so "Bob" is part of the content.
        assertEquals(new PrivateMessageListener.Message("/reply ", "hi Bob"), PrivateMessageListener.parse("/reply hi Bob"));
        // A recipient with no text after it gives null, as does a label not in the list.
        assertNull(PrivateMessageListener.parse("/msg Bob"));
        assertNull(PrivateMessageListener.parse("/spawn Bob hi"));
    }
}
