// Stand-in for the jedis-wrapper library, which no registry serves: only the members the core calls.
package ua.lokha.jediswrapper;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.JedisPubSubBase;

/**
 * Commands on pooled connections, and subscriptions that listen on a background connection of
 * their own and hand each message to the executor.
 */
public class JedisWrapper {

    private final JedisPool pool;
    private final PubSubWrapper<JedisPubSubListener> pubSubWrapper;
    private final PubSubWrapper<BinaryJedisPubSubListener> binaryPubSubWrapper;
    private final JedisPubSub pubSub = new JedisPubSub() {
        @Override
        public void onMessage(String channel, String message) {
            pubSubWrapper.deliver(channel, listener -> listener.onMessage(channel, message));
        }
    };
    private final BinaryJedisPubSub binaryPubSub = new BinaryJedisPubSub() {
        @Override
        public void onMessage(byte[] channel, byte[] message) {
            binaryPubSubWrapper.deliver(new String(channel, StandardCharsets.UTF_8), listener -> listener.onMessage(channel, message));
        }
    };
    private Thread subscriber;
    private Thread binarySubscriber;

    public JedisWrapper(JedisPool pool, Executor executor) {
        this.pool = pool;
        this.pubSubWrapper = new PubSubWrapper<>(executor);
        this.binaryPubSubWrapper = new PubSubWrapper<>(executor);
    }

    public long publish(String channel, String message) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.publish(channel, message);
        }
    }

    public Set<String> keys(String pattern) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.keys(pattern);
        }
    }

    public JedisPipeline pipelined() {
        return new JedisPipeline(pool.getResource());
    }

    public synchronized void subscribe(JedisPubSubListener listener, String... channels) {
        for (String channel : channels) {
            pubSubWrapper.add(channel, listener);
        }
        if (subscriber == null) {
            subscriber = listen(pubSub, jedis -> jedis.subscribe(pubSub, channels));
        } else {
            pubSub.subscribe(channels);
        }
    }

    public synchronized void subscribe(BinaryJedisPubSubListener listener, byte[]... channels) {
        for (byte[] channel : channels) {
            binaryPubSubWrapper.add(new String(channel, StandardCharsets.UTF_8), listener);
        }
        if (binarySubscriber == null) {
            binarySubscriber = listen(binaryPubSub, jedis -> jedis.subscribe(binaryPubSub, channels));
        } else {
            binaryPubSub.subscribe(channels);
        }
    }

    /**
     * Starts the blocking subscription on a thread of its own and waits until it is active.
     */
    private Thread listen(JedisPubSubBase<?> target, Consumer<Jedis> subscription) {
        Thread thread = new Thread(() -> {
            try (Jedis jedis = pool.getResource()) {
                subscription.accept(jedis);
            }
        }, "jedis-subscriber");
        thread.setDaemon(true);
        thread.start();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!target.isSubscribed()) {
            if (!thread.isAlive() || System.nanoTime() > deadline) {
                throw new IllegalStateException("не удалось подписаться на каналы Redis");
            }
            Thread.onSpinWait();
        }
        return thread;
    }

    public PubSubWrapper<JedisPubSubListener> getPubSubWrapper() {
        return pubSubWrapper;
    }

    public PubSubWrapper<BinaryJedisPubSubListener> getBinaryPubSubWrapper() {
        return binaryPubSubWrapper;
    }

    /**
     * Ends the subscriptions' connections; getSubscribes() keeps the listeners.
     */
    public synchronized void close() {
        if (pubSub.isSubscribed()) {
            pubSub.unsubscribe();
        }
        if (binaryPubSub.isSubscribed()) {
            binaryPubSub.unsubscribe();
        }
    }
}
