// Stand-in for the jedis-wrapper library, which no registry serves: only the members the core calls.
package ua.lokha.jediswrapper;

@FunctionalInterface
public interface BinaryJedisPubSubListener {

    void onMessage(byte[] channel, byte[] message) throws Exception;
}
