package net.drasavel.core.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * One shared scheduled pool for the whole program. Tasks given to run are done one after another,
 * in the order given, so writes to the same row land in the order they were made. A task that
 * throws is logged, and a timer goes on with its next run.
 */
public final class AsyncScheduler {

    private static final Logger log = Logger.getLogger(AsyncScheduler.class.getName());

    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4,
            new ThreadFactoryBuilder().setNameFormat("core-async-%d").setDaemon(true).build());

    private static final ExecutorService ordered = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("core-ordered-%d").setDaemon(true).build());

    public static void run(Runnable task) {
        ordered.execute(logged(task));
    }

    public static ScheduledFuture<?> later(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(logged(task), delay, unit);
    }

    public static ScheduledFuture<?> timer(Runnable task, long delay, long period, TimeUnit unit) {
        return executor.scheduleAtFixedRate(logged(task), delay, period, unit);
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                log.log(Level.SEVERE, "Ошибка в асинхронной задаче", e);
            }
        };
    }

    private AsyncScheduler() {
        throw new UnsupportedOperationException();
    }
}
