package dev.pelnonex.contentguard.core;

import org.bukkit.World;
import org.bukkit.entity.Entity;

/** Core-neutral task facade; implementations bind Bukkit, Paper or Folia schedulers once at startup. */
public interface ServerScheduler extends AutoCloseable {
    Task global(Runnable action);

    /**
     * chunkX and chunkZ are chunk coordinates; the Bukkit adapter ignores them.
     */
    Task region(World world, int chunkX, int chunkZ, Runnable action);

    /** Runs on the entity's scheduler, or runs the retired callback when the entity is gone. */
    Task entity(Entity entity, Runnable action, Runnable retired);

    Task async(Runnable action);

    @Override
    void close();

    @FunctionalInterface
    interface Task {
        boolean cancel();
    }
}
