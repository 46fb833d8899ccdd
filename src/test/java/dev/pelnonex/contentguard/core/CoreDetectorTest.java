/*
 * Checks how CoreDetector.identify picks a server platform name from a brand string, a server name
 * and a version string, falling back to "Unknown (name)".
 */
package dev.pelnonex.contentguard.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CoreDetectorTest {

    @Test
    void identifyReadsBrandNameAndVersion() {
        assertEquals("Folia", CoreDetector.identify("papermc:folia", "Paper", ""));
        assertEquals("Folia", CoreDetector.identify(null, "Folia", ""));
        assertEquals("Folia", CoreDetector.identify(null, "Paper", "git-Folia-12 (MC: 1.21)"));
        assertEquals("Leaves", CoreDetector.identify("leavesmc:leaves", "Paper", ""));
        assertEquals("Leaves", CoreDetector.identify(null, "x", "git-Leaves-3"));
        // A Purpur brand wins over a Paper version string, so the brand is read before the
        // version.
        assertEquals("Purpur", CoreDetector.identify("purpurmc:purpur", "Paper", "git-Paper-1"));
        assertEquals("Purpur", CoreDetector.identify(null, "Purpur", ""));
        assertEquals("Paper", CoreDetector.identify("papermc:paper", "x", ""));
        assertEquals("Paper", CoreDetector.identify(null, "x", "git-Paper-196 (MC: 1.21.4)"));
        assertEquals("Spigot", CoreDetector.identify(null, "Spigot", ""));
        assertEquals("Spigot", CoreDetector.identify(null, "CraftBukkit", "4226-Spigot-146439e-2889b3a (MC: 1.21)"));
        // CraftBukkit with no known marker in the version falls back to Unknown with the name in
        // brackets.
        assertEquals("Unknown (CraftBukkit)", CoreDetector.identify(null, "CraftBukkit", "4226-Bukkit"));
    }
}
