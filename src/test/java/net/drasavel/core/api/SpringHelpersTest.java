/*
 * Builds small Spring contexts with SpringUtils.createContext, apart from the core, to check the
 * profile annotations, parent contexts and the StopWatch and SyncThreadWarn post-processors.
 * Profile tests list which of three imported beans a context creates for given active profiles;
 * proxy tests fetch a wrapped bean and catch what the post-processor's java.util.logging logger
 * records while it runs. Each context is closed by try-with-resources.
 */
package net.drasavel.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.drasavel.core.util.SpringUtils;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.GenericApplicationContext;

class SpringHelpersTest {

    @PreventProfile({"prod", "live"})
    static class NotInProd {
    }

    /**
     * With regex on, the value is a pattern; as the cases below show, it must match a whole
     * profile name, so my-dev does not match dev.*.
     */
    @PreventProfile(value = "dev.*", regex = true)
    static class NotInDev {
    }

    /**
     * Created only when some active profile matches: test-1 does, test alone does not.
     */
    @RegexProfile("test-.*")
    static class OnlyInTests {
    }

    @Import({NotInProd.class, NotInDev.class, OnlyInTests.class})
    static class ProfileBeans {
    }

    /**
     * Simple names of those three beans the context made for the given active profiles; null is
     * passed where the next test passes a parent context.
     */
    private static Set<String> created(Collection<String> profiles) {
        try (ConfigurableApplicationContext context = SpringUtils.createContext(ProfileBeans.class, SpringHelpersTest.class.getClassLoader(), null, profiles)) {
            return List.of(NotInProd.class, NotInDev.class, OnlyInTests.class).stream()
                    .filter(type -> !context.getBeansOfType(type).isEmpty())
                    .map(Class::getSimpleName)
                    .collect(Collectors.toSet());
        }
    }

    @Test
    void profileConditionsCreateOrSkipBeans() {
        // No profiles: neither PreventProfile applies and none matches test-.*.
        assertEquals(Set.of("NotInProd", "NotInDev"), created(List.of()));
        // live blocks NotInProd.
        assertEquals(Set.of("NotInDev"), created(List.of("live")));
        // dev-local matches dev.*, which skips NotInDev, and test-1 matches test-.*.
        assertEquals(Set.of("NotInProd", "OnlyInTests"), created(List.of("dev-local", "test-1")));
        assertEquals(Set.of("NotInProd", "NotInDev"), created(List.of("my-dev", "test")));
    }

    @Test
    void createContextWithAParentSeesItsBeans() {
        GenericApplicationContext parent = new GenericApplicationContext();
        parent.getBeanFactory().registerSingleton("greeting", "привет");
        parent.refresh();
        try (ConfigurableApplicationContext context = SpringUtils.createContext(ProfileBeans.class, getClass().getClassLoader(), parent)) {
            assertEquals("привет", context.getBean("greeting"));
            // Imported classes are registered under their fully qualified class name, which the
            // getBean calls below rely on too.
            assertTrue(context.containsBean(NotInProd.class.getName()));
        }
    }

    public interface Work {
        String run(long millis) throws InterruptedException;
    }

    public static class TimedWork implements Work {
        /**
         * Threshold of 50 ms: the 80 ms call below goes over it and is logged, the 0 ms call is
         * not.
         */
        @Override
        @StopWatch(timeThreshold = 50)
        public String run(long millis) throws InterruptedException {
            Thread.sleep(millis);
            return "done";
        }
    }

    public static class WarnedWork implements Work {
        @Override
        @SyncThreadWarn
        public String run(long millis) throws InterruptedException {
            Thread.sleep(millis);
            return "done";
        }
    }

    /**
     * The post-processors are imported with the beans so they wrap them as the context creates
     * them.
     */
    @Import({StopWatchAnnotationBeanPostProcessor.class, SyncThreadWarnAnnotationBeanPostProcessor.class, TimedWork.class, WarnedWork.class})
    static class ProxiedBeans {
    }

    /**
     * Gathers the messages logged to the logger named after source while action runs; the list
     * takes writes from another thread, and the handler is removed in finally so it never stays on
     * the shared logger.
     */
    private static List<String> logged(Class<?> source, Runnable action) {
        List<String> records = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(source.getName());
        logger.addHandler(handler);
        try {
            action.run();
        } finally {
            logger.removeHandler(handler);
        }
        return records;
    }

    @Test
    void stopWatchLogsOnlySlowCalls() throws Exception {
        try (ConfigurableApplicationContext context = SpringUtils.createContext(ProxiedBeans.class, getClass().getClassLoader(), null)) {
            Work work = (Work) context.getBean(TimedWork.class.getName());
            // A JDK proxy implements only the interfaces, so the bean must be used as Work; a cast
            // to TimedWork would fail.
            assertTrue(Proxy.isProxyClass(work.getClass()));
            AtomicReference<String> result = new AtomicReference<>();
            List<String> slow = logged(StopWatchAnnotationBeanPostProcessor.class, () -> result.set(call(work, 80)));
            assertEquals("done", result.get());
            assertEquals(1, slow.size());
            assertTrue(slow.get(0).startsWith("Метод run выполнялся"));
            assertEquals(List.of(), logged(StopWatchAnnotationBeanPostProcessor.class, () -> call(work, 0)));
            // Thread.sleep rejects a negative time with IllegalArgumentException, which reaches
            // the caller through the proxy unwrapped.
            assertThrows(IllegalArgumentException.class, () -> work.run(-1));
        }
    }

    @Test
    void syncThreadWarnWarnsOnTheServerThreadOnly() throws Exception {
        try (ConfigurableApplicationContext context = SpringUtils.createContext(ProxiedBeans.class, getClass().getClassLoader(), null)) {
            Work work = (Work) context.getBean(WarnedWork.class.getName());
            List<String> results = new CopyOnWriteArrayList<>();
            // The warning hangs on the thread's name: one record for a thread named Server thread,
            // none for any other.
            List<String> onServerThread = logged(SyncThreadWarnAnnotationBeanPostProcessor.class, () -> runOn("Server thread", () -> results.add(call(work, 0))));
            List<String> elsewhere = logged(SyncThreadWarnAnnotationBeanPostProcessor.class, () -> runOn("worker", () -> results.add(call(work, 0))));
            assertEquals(1, onServerThread.size());
            assertEquals(List.of(), elsewhere);
            assertEquals(List.of("done", "done"), results);
            assertThrows(IllegalArgumentException.class, () -> work.run(-1));
        }
    }

    private static String call(Work work, long millis) {
        try {
            return work.run(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void runOn(String threadName, Runnable action) {
        // join makes the call and its logging finish before logged removes its handler.
        Thread thread = new Thread(action, threadName);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
