// Stand-in for the jedis-wrapper library, which no registry serves: only the members the core calls.
package ua.lokha.jediswrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The listeners of each channel. Messages that arrive while paused are held and handed to the
 * executor when unpaused.
 */
public class PubSubWrapper<L> {

    private static final Logger log = Logger.getLogger(PubSubWrapper.class.getName());

    /**
     * How a listener is called with one message.
     */
    interface Call<L> {
        void accept(L listener) throws Exception;
    }

    private final Executor executor;
    private final Map<String, List<L>> subscribes = new ConcurrentHashMap<>();
    private final List<Runnable> held = new ArrayList<>();
    private boolean pause;

    PubSubWrapper(Executor executor) {
        this.executor = executor;
    }

    void add(String channel, L listener) {
        subscribes.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    synchronized void deliver(String channel, Call<L> call) {
        for (L listener : subscribes.getOrDefault(channel, Collections.emptyList())) {
            Runnable task = () -> {
                try {
                    call.accept(listener);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Ошибка обработки сообщения из канала " + channel, e);
                }
            };
            if (pause) {
                held.add(task);
            } else {
                executor.execute(task);
            }
        }
    }

    public synchronized void setPause(boolean pause) {
        this.pause = pause;
        if (!pause) {
            held.forEach(executor::execute);
            held.clear();
        }
    }

    /**
     * Channel name to its listeners.
     */
    public Map<String, List<L>> getSubscribes() {
        return subscribes;
    }
}
