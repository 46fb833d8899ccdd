/* Stand-in for the Bukkit API: only what ContentGuard calls, run by the console server in stubs/. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private final int slot;
    private final boolean signing;
    private BookMeta newMeta;

    public PlayerEditBookEvent(Player player, int slot, BookMeta newMeta, boolean signing) {
        super(player);
        this.slot = slot;
        this.newMeta = newMeta;
        this.signing = signing;
    }

    public BookMeta getNewBookMeta() {
        return newMeta.clone();
    }

    /**
     * There is no null check here. Bukkit rejects null with IllegalArgumentException, while here
     * clone throws NullPointerException.
     */
    public void setNewBookMeta(BookMeta meta) {
        newMeta = meta.clone();
    }

    public int getSlot() {
        return slot;
    }

    public boolean isSigning() {
        return signing;
    }
}
