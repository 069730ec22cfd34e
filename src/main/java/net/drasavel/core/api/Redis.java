package net.drasavel.core.api;

import ua.lokha.jediswrapper.JedisWrapper;

/**
 * Static access to the Redis service that DefaultRedisService hands over on start.
 */
public final class Redis {

    private static RedisService redisService;

    public static void setRedisService(RedisService redisService) {
        Redis.redisService = redisService;
    }

    public static JedisWrapper getJedis() {
        return redisService.getJedis();
    }

    private Redis() {
        throw new UnsupportedOperationException();
    }
}
