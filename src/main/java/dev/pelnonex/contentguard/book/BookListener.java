/*
 * Moderates book edits: each edit's title and pages are filtered, checked by the moderation
 * manager, and then either saved at once or held back while an AI review runs. When the gate holds
 * content, the event is cancelled and the accepted meta is written into the same slot later, but
 * only if the player's pending token still matches and the book in that slot is unchanged. The
 * pending map is shared by the edit handler, the review callbacks and the quit handler, so a newer
 * edit or a disconnect voids any earlier held edit.
 */
package dev.pelnonex.contentguard.book;

import dev.pelnonex.contentguard.ai.AIReviewService;
import dev.pelnonex.contentguard.filter.WordFilter;
import dev.pelnonex.contentguard.moderation.AIContentGate;
import dev.pelnonex.contentguard.moderation.ModerationManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;

public final class BookListener implements Listener {
    private final Supplier<WordFilter> words;
    private final BookProcessor processor = new BookProcessor();
    private final BooleanSupplier allowBypass; private final AIContentGate gate; private final ModerationManager moderation;
    /**
     * One token per player marks the held edit whose success callback may still write to the
     * inventory; replacing or removing it voids older callbacks.
     */
    private final ConcurrentHashMap<Player, Object> pending = new ConcurrentHashMap<>();
    public BookListener(Supplier<WordFilter> words, BooleanSupplier allowBypass, AIContentGate gate, ModerationManager moderation) { this.words = words; this.allowBypass = allowBypass; this.gate = gate; this.moderation = moderation; }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEdit(PlayerEditBookEvent event) {
        Player player = event.getPlayer();
        // Any newer edit, even one that bypasses moderation, voids a previously held edit before
        // anything else runs.
        pending.remove(player);
        if (allowBypass.getAsBoolean() && player.hasPermission("pelnonex.contentguard.bypass")) return;
        BookMeta proposed = event.getNewBookMeta();
        // The clone is filtered because the processor may rewrite title and pages in place, and
        // the untouched proposed meta is still needed as a fallback.
        BookProcessor.Result result = processor.filter(proposed.clone(), words.get());
        ModerationManager.Decision local = moderation.local(player, "BOOK", result.text());
        if (local.blocked()) {
            event.setCancelled(true);
            player.sendMessage("小慧内容卫士：书本未通过审核，未保存。");
            return;
        }
        // The filtered meta is saved only when moderation kept exactly the filtered text; any
        // other accepted text falls back to the proposed meta.
        BookMeta localAccepted = local.text().equals(result.text().filtered()) ? result.meta() : proposed;
        AIReviewService service = gate.snapshot();
        if (service.mode() == AIReviewService.Mode.OFF) { event.setNewBookMeta(localAccepted); return; }
        String candidateText = result.text().original();
        if (!gate.holdsContent(service)) { event.setNewBookMeta(localAccepted); gate.review(service, player, "BOOK", candidateText, local.text(), () -> {}, () -> {}); return; }
        event.setCancelled(true);
        // Slot and signing flag are captured here so the callback does not depend on the event
        // object.
        int slot = event.getSlot(); boolean signing = event.isSigning();
        ItemStack item = slotItem(player.getInventory(), slot);
        // Without a writable book in that slot no review starts, and the edit is dropped because
        // the event is already cancelled.
        if (item == null || item.getType() != Material.WRITABLE_BOOK) return;
        ItemStack expected = item.clone();
        // The edit is applied later, only if the held book is still unchanged when the review passes.
        Object token = new Object(); pending.put(player, token);
        gate.review(service, player, "BOOK", candidateText, local.text(), () -> {
            PlayerInventory inventory = player.getInventory();
            if (!pending.remove(player, token) || !expected.equals(slotItem(inventory, slot))) return;
            // Signing is replayed by turning the copy into a written book before the meta is
            // applied.
            ItemStack updated = expected.clone(); if (signing) updated.setType(Material.WRITTEN_BOOK);
            // If the meta cannot be applied to the item, the slot is left as it was.
            if (!updated.setItemMeta(localAccepted)) return;
            if (slot == -1) inventory.setItemInOffHand(updated); else inventory.setItem(slot, updated);
        }, () -> pending.remove(player, token));
    }
    /**
     * Slot -1 selects the off hand; any other value is a normal inventory index.
     */
    private ItemStack slotItem(PlayerInventory inventory, int slot) { return slot == -1 ? inventory.getItemInOffHand() : inventory.getItem(slot); }
    /**
     * Dropping the token on quit makes any later success callback for that player return without
     * touching the inventory.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void onQuit(PlayerQuitEvent event) { pending.remove(event.getPlayer()); }
}
