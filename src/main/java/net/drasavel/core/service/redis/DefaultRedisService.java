/*
 * Builds a Jedis connection pool from the configured host, port and password, wraps it in a
 * JedisWrapper whose callbacks run through AsyncScheduler, and hands that wrapper out through
 * getJedis. On the first activation, delivery on both the text and binary pub/sub wrappers is
 * paused until AfterServerStartupEvent resumes it. On config reload, destroy closes the current
 * wrapper and pool, then init builds new ones and subscribes again every listener the old wrapper
 * held.
 */
package net.drasavel.core.service.redis;

import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.core.api.AfterServerStartupEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.InitBeforeAll;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.RedisService;
import net.drasavel.core.util.Try;
import net.maxim724.event.api.method.Subscribe;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ua.lokha.jediswrapper.JedisWrapper;

@InitBeforeAll
@Service
public class DefaultRedisService extends ConfigurableService implements RedisService {

    private static final Logger log = Logger.getLogger(DefaultRedisService.class.getName());

    private JedisPool jedisPool;
    private JedisWrapper jedisWrapper;

    @PostConstruct
    public void init() {
        Redis.setRedisService(this);

        String host = getConfig().getOrSet("host", "localhost");
        int port = getConfig().getOrSet("port", 6379);
        String password = getConfig().getOrSet("password", "");

        // Connection timeout is 30000 ms, and database index 0 is used. An empty password means
        // none: AUTH is then not sent.
        jedisPool = new JedisPool(new GenericObjectPoolConfig(), host, port, 30000, password.isEmpty() ? null : password, 0);

        // проверить, что соединение с Redis работает
        try (Jedis jedis = jedisPool.getResource()) {

        }

        // destroy never clears the fields, so after a reload this still points at the closed
        // wrapper; only its subscription maps are read, to carry listeners over.
        JedisWrapper previous = jedisWrapper;
        jedisWrapper = new JedisWrapper(jedisPool, AsyncScheduler::run);

        // если предыдущий jedisWrapper == null, значит первая активация
        if (previous == null) {
            // Listeners can subscribe during startup, but nothing is delivered until the startup
            // event unpauses these; a wrapper built on reload is never paused.
            jedisWrapper.getPubSubWrapper().setPause(true);
            jedisWrapper.getBinaryPubSubWrapper().setPause(true);
        } else {
            // Each listener is moved on its own, so one failed subscription is logged and the rest
            // still go through.
            previous.getPubSubWrapper().getSubscribes().forEach((channel, listeners) -> listeners.forEach(listener -> {
                try {
                    jedisWrapper.subscribe(listener, channel);
                } catch (Exception e) {
                    log.severe("Ошибка подписки на канал " + channel + ", подписка " + listener);
                    e.printStackTrace();
                }
            }));

            previous.getBinaryPubSubWrapper().getSubscribes().forEach((channel, listeners) -> listeners.forEach(listener -> {
                try {
                    // Binary channel keys are read here as strings and turned back into bytes with
                    // the platform default charset.
                    jedisWrapper.subscribe(listener, channel.getBytes());
                } catch (Exception e) {
                    log.severe("Ошибка подписки на binary канал " + channel + ", подписка " + listener);
                    e.printStackTrace();
                }
            }));
        }
    }

    @Override
    public void afterConfigReload() {
        // The order matters: closing first and then calling init, which finds the old wrapper
        // still set, sends it down the re-subscribe branch.
        destroy();
        init();
    }

    @PreDestroy
    public void destroy() {
        // The null checks cover destroy running before init ever created the pool or the wrapper.
        if (jedisWrapper != null) {
            Try.ignore(jedisWrapper::close);
        }
        if (jedisPool != null) {
            Try.ignore(jedisPool::close);
        }
    }

    @Subscribe
    public void on(AfterServerStartupEvent event) {
        jedisWrapper.getPubSubWrapper().setPause(false);
        jedisWrapper.getBinaryPubSubWrapper().setPause(false);

        log.info("Запустили прослушивание каналов Redis.");
    }

    @Override
    public JedisWrapper getJedis() {
        return jedisWrapper;
    }
}
