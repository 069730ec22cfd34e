/*
 * Hands out the JedisWrapper that Redis's static accessor forwards to.
 */
package net.drasavel.core.api;

import ua.lokha.jediswrapper.JedisWrapper;

public interface RedisService {

    JedisWrapper getJedis();
}
