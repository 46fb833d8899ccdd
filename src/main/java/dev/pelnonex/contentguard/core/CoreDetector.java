/*
 * Works out which server core is running and which scheduler to bind. inspect reads the server
 * name, version and Bukkit version, tries Paper's build info by reflection, names the core with
 * identify, then probes the native region schedulers. If probing fails on a server that shows a
 * Paper or Folia sign, startup is aborted; otherwise it falls back to the Bukkit scheduler. The
 * result bundles a CoreInfo for diagnostics with the chosen adapter and whichever scheduler handle
 * was obtained.
 */
package dev.pelnonex.contentguard.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitScheduler;

/** Identifies the actual runtime core and selects one scheduler implementation once during startup. */
public final class CoreDetector {
    /**
     * className is only reported through CoreInfo; nothing here loads a class by it.
     */
    enum Adapter {
        BUKKIT("BukkitSchedulerAdapter"),
        PAPER("PaperSchedulerAdapter"),
        FOLIA("FoliaSchedulerAdapter");

        final String className;

        Adapter(String className) {
            this.className = className;
        }
    }

    /**
     * nativeApi is set only for PAPER and FOLIA, bukkit only for BUKKIT.
     */
    record Detection(CoreInfo info, Adapter adapter, NativeSchedulerApi nativeApi, BukkitScheduler bukkit) {
    }

    /**
     * minecraftVersion is empty when the brand comes from the package-level identify overload.
     */
    private record Brand(String id, String minecraftVersion) {
    }

    public CoreInfo detect(Server server) {
        return inspect(server).info();
    }

    Detection inspect(Server server) {
        String name = server.getName();
        String version = server.getVersion();
        String apiVersion = server.getBukkitVersion();
        Brand brand = readBrand();
        // A readable brand or the presence of Paper's chat event class marks a Paper API.
        boolean paperApi = brand != null || hasClass("io.papermc.paper.event.player.AsyncChatEvent");
        String reportedCore = identify(brand, name, version);
        // Folia is assumed either from its region server class or from the identified name, brand
        // or build.
        boolean folia = hasClass("io.papermc.paper.threadedregions.RegionizedServer")
                || reportedCore.equals("Folia");
        String core = folia ? "Folia" : reportedCore;

        NativeSchedulerApi nativeApi = null;
        BukkitScheduler bukkit = null;
        Adapter adapter;
        try {
            // Any successful probe selects a native adapter; the Folia flag only picks which of
            // the two.
            nativeApi = NativeSchedulerApi.probe(server);
            adapter = folia ? Adapter.FOLIA : Adapter.PAPER;
        } catch (ReflectiveOperationException | LinkageError failure) {
            // A server with Paper or Folia signs whose native API fails the probe stops startup
            // rather than falling back; the cause is unwrapped from InvocationTargetException when
            // it has one.
            if (folia || paperApi || hasNativeSchedulerMethods()) {
                Throwable cause = failure instanceof InvocationTargetException && failure.getCause() != null
                        ? failure.getCause() : failure;
                throw new IllegalStateException(
                        "核心 " + core + " 的原生调度 API 不完整，无法启用插件: " + cause, cause);
            }
            try {
                bukkit = server.getScheduler();
                // The Bukkit path is accepted only when a scheduler exists and detection runs on
                // the primary thread.
                if (bukkit == null || !server.isPrimaryThread()) {
                    throw new IllegalStateException("缺少可用 BukkitScheduler 或启用过程未运行在主线程");
                }
            } catch (RuntimeException | LinkageError unavailable) {
                throw new IllegalStateException(
                        "核心 " + core + " 的 Bukkit 调度能力验证失败: " + unavailable, unavailable);
            }
            adapter = Adapter.BUKKIT;
        }

        // Without a brand, the Minecraft version is the Bukkit version up to its first hyphen, so
        // 1.20.4-R0.1-SNAPSHOT gives 1.20.4.
        String minecraftVersion = brand == null ? apiVersion.split("-", 2)[0] : brand.minecraftVersion();
        CoreInfo info = new CoreInfo(core, brand == null ? name : brand.id(), version, minecraftVersion,
                apiVersion, System.getProperty("java.version"), folia, paperApi,
                nativeApi != null, adapter.className);
        return new Detection(info, adapter, nativeApi, bukkit);
    }

    static String identify(String brandId, String name, String version) {
        return identify(brandId == null ? null : new Brand(brandId, ""), name, version);
    }

    private static String identify(Brand brand, String name, String version) {
        String id = brand == null ? "" : brand.id().toLowerCase(Locale.ROOT);
        String reported = name.toLowerCase(Locale.ROOT);
        String build = version.toLowerCase(Locale.ROOT);
        // Checks run from Folia down to Spigot on lower-cased values and the first match wins; a
        // name of Purpur with a version containing git-paper- gives Purpur. Anything unmatched
        // becomes Unknown with the name in its original case.
        if (id.equals("papermc:folia") || reported.equals("folia") || build.contains("git-folia-")) {
            return "Folia";
        }
        if (id.endsWith(":leaves") || reported.equals("leaves") || build.contains("git-leaves-")) {
            return "Leaves";
        }
        if (id.endsWith(":purpur") || reported.equals("purpur") || build.contains("git-purpur-")) {
            return "Purpur";
        }
        if (id.equals("papermc:paper") || reported.equals("paper") || build.contains("git-paper-")) {
            return "Paper";
        }
        if (reported.equals("spigot") || build.contains("-spigot-")) {
            return "Spigot";
        }
        return "Unknown (" + name + ")";
    }

    private static Brand readBrand() {
        try {
            // Loaded without initialization through the Bukkit API's class loader; any reflective
            // or linkage failure yields null, meaning no brand.
            Class<?> type = Class.forName(
                    "io.papermc.paper.ServerBuildInfo", false, Server.class.getClassLoader());
            Object info = type.getMethod("buildInfo").invoke(null);
            return new Brand(type.getMethod("brandId").invoke(info).toString(),
                    (String) type.getMethod("minecraftVersionId").invoke(info));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name, false, Server.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        } catch (LinkageError broken) {
            return true;
        }
    }

    /// Distinguishes a Paper API with malformed scheduler APIs from an ordinary Bukkit runtime.
    private static boolean hasNativeSchedulerMethods() {
        try {
            // Any one of the three region scheduler getters on Server, or else
            // Entity.getScheduler, is enough; a linkage failure also counts as present.
            for (Method method : Server.class.getMethods()) {
                switch (method.getName()) {
                    case "getGlobalRegionScheduler", "getRegionScheduler", "getAsyncScheduler" -> {
                        return true;
                    }
                    default -> {
                    }
                }
            }
            Entity.class.getMethod("getScheduler");
            return true;
        } catch (NoSuchMethodException missing) {
            return false;
        } catch (LinkageError broken) {
            return true;
        }
    }
}
