/*
 * Caches each online player's UUID, name and bypass permission, read at join, so callers can check
 * bypass and list players from the cache. Entries are added on join and removed on quit, both at
 * MONITOR priority. Calling refresh re-reads a player's bypass permission after it changes.
 */
package dev.pelnonex.contentguard.admin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PermissionManager implements Listener {

    public static final String ADMIN = "pelnonex.contentguard.admin";
    public static final String BYPASS = "pelnonex.contentguard.bypass";
    public static final String NOTIFY = "pelnonex.contentguard.notify";
    public static final String LOGS = "pelnonex.contentguard.logs";
    public static final String TEST = "pelnonex.contentguard.test";

    /**
     * A concurrent map, so iterating online() while players join or leave does not throw
     * ConcurrentModificationException.
     */
    private final ConcurrentHashMap<Player, Identity> online = new ConcurrentHashMap<>();

    public record Identity(UUID id, String name, boolean bypass) {
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        refresh(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        online.remove(event.getPlayer());
    }

    public void refresh(final Player player) {
        online.put(player, new Identity(player.getUniqueId(), player.getName(), player.hasPermission(BYPASS)));
    }

    /**
     * Returns false for a player missing from the cache, so a player whose join was not recorded
     * is treated as not bypassing.
     */
    public boolean cachedBypass(final Player player) {
        final Identity identity = identity(player);
        return identity != null && identity.bypass();
    }

    public Identity identity(final Player player) {
        return online.get(player);
    }

    /**
     * Returns the map's live key view, not a copy, so it reflects later joins and quits.
     */
    public Set<Player> online() {
        return online.keySet();
    }
}
