// Stand-in for the jedis-wrapper library, which no registry serves: only the members the core calls.
package ua.lokha.jediswrapper;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * A pipeline on a pooled connection, which goes back to the pool when the pipeline is closed.
 */
public class JedisPipeline extends Pipeline {

    private final Jedis jedis;

    public JedisPipeline(Jedis jedis) {
        super(jedis);
        this.jedis = jedis;
    }

    @Override
    public void close() {
        try {
            super.close();
        } finally {
            jedis.close();
        }
    }
}
