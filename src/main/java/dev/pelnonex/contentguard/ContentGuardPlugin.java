/*
 * Starts the plugin by running a compatibility check first; if that throws, the plugin disables
 * itself before anything else is built. It then wires the moderation stack from one configuration
 * manager, passing lambdas that call configuration.current() when invoked rather than capturing a
 * single snapshot. One permission cache and one punishment adapter are shared by the listeners,
 * the moderation manager and the services registry. On shutdown the scheduler, configuration and
 * database are closed in that order, and any that were never created are skipped.
 */
package dev.pelnonex.contentguard;

import dev.pelnonex.contentguard.admin.CommandManager;
import dev.pelnonex.contentguard.admin.PermissionManager;
import dev.pelnonex.contentguard.api.ContentGuardApi;
import dev.pelnonex.contentguard.book.BookListener;
import dev.pelnonex.contentguard.chat.ChatListener;
import dev.pelnonex.contentguard.chat.PrivateMessageListener;
import dev.pelnonex.contentguard.config.ConfigurationManager;
import dev.pelnonex.contentguard.core.CompatibilityManager;
import dev.pelnonex.contentguard.database.DatabaseManager;
import dev.pelnonex.contentguard.database.RecordRepository;
import dev.pelnonex.contentguard.moderation.AIContentGate;
import dev.pelnonex.contentguard.moderation.LocalPunishments;
import dev.pelnonex.contentguard.moderation.ModerationManager;
import dev.pelnonex.contentguard.moderation.PunishmentAdapter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class ContentGuardPlugin extends JavaPlugin {

    private CompatibilityManager compatibility;
    private ConfigurationManager configuration;
    private DatabaseManager database;

    @Override
    public void onEnable() {
        // LinkageError is caught alongside IllegalStateException, so server classes that are
        // absent on an unsupported platform disable the plugin instead of escaping from onEnable.
        try {
            compatibility = CompatibilityManager.initialize(this);
        } catch (final IllegalStateException | LinkageError e) {
            getLogger().log(Level.SEVERE, "兼容性检查失败，正在停用插件", e);
            getServer().getPluginManager().disablePlugin(this);
            // Returning here keeps the summary below from being read from a null manager.
            return;
        }

        getLogger().info(compatibility.info().summary());
        // A failure here disables the plugin, and onDisable then closes whichever fields were
        // already assigned before the failure.
        try {
            initializeModeration();
        } catch (final IOException | IllegalArgumentException | LinkageError e) {
            getLogger().log(Level.SEVERE, "审核模块加载失败，正在停用插件", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * The build order matters: the database and repository must exist before the moderation
     * manager, and listeners, the command and services are registered only after everything they
     * use has been built.
     */
    private void initializeModeration() throws IOException {
        configuration = new ConfigurationManager(this);
        final Path root = getDataFolder().toPath();
        // Retention days are read once here; later changes reach the database only through the
        // reload command's callback.
        database = new DatabaseManager(root.resolve("database/audit.sqlite"),
                configuration.current().retentionDays(), getLogger());
        final RecordRepository repository = new RecordRepository(database, root.resolve("logs"));
        final ServerServices services = new ServerServices();
        final ModerationManager moderation = new ModerationManager(() -> configuration.current().rules(),
                () -> configuration.current().mail(), () -> configuration.current().serverName(), compatibility.scheduler(),
                services.permissions, repository, services.punishments);
        // Readiness is reported asynchronously, and a failed start is raised as an operational
        // event only while the plugin is still enabled, so a callback that completes after
        // shutdown stays silent.
        database.ready().thenAccept(ready -> {
            if (!ready && isEnabled()) {
                moderation.operational("SQLITE", "INITIALIZATION_FAILED", configuration.current().rules());
            }
        });
        final AIContentGate gate = new AIContentGate(() -> configuration.current().ai(), compatibility.scheduler(),
                moderation);
        // The public API filters with whichever word list is current at the moment it is called.
        final ContentGuardApi api = content -> configuration.current().words().filter(content);
        final PluginManager manager = getServer().getPluginManager();
        manager.registerEvents(services.permissions, this);
        manager.registerEvents(new ChatListener(api, services.permissions, gate, compatibility.scheduler(), moderation), this);
        manager.registerEvents(new PrivateMessageListener(api, services.permissions, gate, moderation), this);
        manager.registerEvents(new BookListener(() -> configuration.current().words(), () -> configuration.current().bookBypass(), gate,
                moderation), this);
        final CommandManager commands = new CommandManager(compatibility, configuration, database, repository, moderation);
        // Bukkit returns null for a command missing from the plugin descriptor; the resulting
        // NullPointerException is not among the caught types, so it propagates out of onEnable.
        final PluginCommand command = Objects.requireNonNull(getCommand("icg"));
        command.setExecutor(commands);
        command.setTabCompleter(commands);
        getServer().getServicesManager().register(ContentGuardApi.class, api, this, ServicePriority.Normal);
        // The adapter is registered at the lowest priority, so a lookup that takes the
        // highest-priority provider prefers any other registration of the same service.
        getServer().getServicesManager().register(PunishmentAdapter.class, services.punishments, this, ServicePriority.Lowest);
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because enabling may have stopped partway through.
        if (compatibility != null) {
            compatibility.close();
            getLogger().info("ICG_LIFECYCLE scheduler=closed");
        }
        if (configuration != null) {
            configuration.close();
        }
        if (database != null) {
            database.close();
        }
    }

    public CompatibilityManager compatibility() {
        return Objects.requireNonNull(compatibility, "Compatibility manager is not initialized");
    }

    /**
     * Holds the single permission cache and punishment adapter that are shared by the listeners,
     * the moderation manager and service registration.
     */
    private static final class ServerServices {

        private final PermissionManager permissions = new PermissionManager();
        private final PunishmentAdapter punishments = new LocalPunishments();
    }
}
