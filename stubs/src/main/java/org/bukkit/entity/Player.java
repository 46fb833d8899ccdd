/* Stand-in for the Bukkit API: only what ContentGuard calls, run by the console server in stubs/. */
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends Entity, CommandSender {
    UUID getUniqueId();

    String getDisplayName();

    void sendMessage(UUID sender, String message);

    Spigot spigot();

    boolean performCommand(String command);

    void kickPlayer(String reason);

    boolean isOnline();

    PlayerInventory getInventory();

    interface Spigot {
        void sendMessage(BaseComponent component);
    }
}
