/*
 * Resolves the global, region, async and entity schedulers by reflection and checks each getter
 * and scheduling method's signature, so no scheduler type is referenced directly. probe either
 * returns a full set of handles or throws a ReflectiveOperationException, which CoreDetector takes
 * as the native API being absent or incomplete. invoke then makes each call and turns reflective
 * failures into unchecked exceptions.
 */
package dev.pelnonex.contentguard.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Reflectively resolved scheduler handles shared by the Paper and Folia adapters. */
record NativeSchedulerApi(
        Object global,
        Object region,
        Object async,
        Method entityGetter,
        Method globalRun,
        Method regionRun,
        Method asyncRun,
        Method entityRun,
        Method taskCancel) {
    /**
     * Package prefix shared by the threaded-region scheduler types looked up below.
     */
    private static final String API = "io.papermc.paper.threadedregions.scheduler.";

    static NativeSchedulerApi probe(Server server) throws ReflectiveOperationException {
        ClassLoader loader = Server.class.getClassLoader();
        // Every scheduling method must return this ScheduledTask class, and its cancel method is
        // kept for cancellation.
        Class<?> task = Class.forName(API + "ScheduledTask", false, loader);
        Method global = getter(Server.class, "getGlobalRegionScheduler", API + "GlobalRegionScheduler");
        Method region = getter(Server.class, "getRegionScheduler", API + "RegionScheduler");
        Method async = getter(Server.class, "getAsyncScheduler", API + "AsyncScheduler");
        // Each entity has its own scheduler, so only the getter is kept and is called at
        // scheduling time; the other three schedulers are fetched once from the server.
        Method entity = getter(Entity.class, "getScheduler", API + "EntityScheduler");
        return new NativeSchedulerApi(
                instance(global, server),
                instance(region, server),
                instance(async, server),
                entity,
                schedulingMethod(global, "run", task, Plugin.class, Consumer.class),
                schedulingMethod(region, "run", task, Plugin.class, World.class,
                        int.class, int.class, Consumer.class),
                schedulingMethod(async, "runNow", task, Plugin.class, Consumer.class),
                schedulingMethod(entity, "run", task, Plugin.class, Consumer.class, Runnable.class),
                task.getMethod("cancel"));
    }

    /** Resolves a no-argument getter and checks its return type by name. */
    private static Method getter(Class<?> owner, String name, String returnType)
            throws NoSuchMethodException {
        Method method = owner.getMethod(name);
        // Types are compared by name because they are only looked up as strings; a mismatch is
        // reported as a missing method so probe fails like any absent API.
        if (!method.getReturnType().getName().equals(returnType)) {
            throw new NoSuchMethodException(owner.getName() + "." + name
                    + " must return " + returnType);
        }
        return method;
    }

    private static Method schedulingMethod(Method getter, String name, Class<?> type, Class<?>... parameters)
            throws NoSuchMethodException {
        // Looked up on the getter's declared return type with exact parameter types, e.g. the
        // async scheduler must offer runNow(Plugin, Consumer) returning ScheduledTask.
        Method method = getter.getReturnType().getMethod(name, parameters);
        if (method.getReturnType() != type) {
            throw new NoSuchMethodException(method + " must return " + type.getName());
        }
        return method;
    }

    private static Object instance(Method method, Server server) throws ReflectiveOperationException {
        Object result = method.invoke(server);
        // A null scheduler becomes a reflective failure, so probe never returns a record holding a
        // null handle.
        if (result == null) {
            throw new NoSuchMethodException(method + " returned null");
        }
        return result;
    }

    static Object invoke(Method method, Object receiver, Object... arguments) {
        try {
            return method.invoke(receiver, arguments);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Scheduler API failed: " + method.getName(), failure.getCause());
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Scheduler API is inaccessible: " + method.getName(), failure);
        }
    }
}
