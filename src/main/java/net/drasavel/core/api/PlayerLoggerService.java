/*
 * Records a line of text against a player id.
 */
package net.drasavel.core.api;

public interface PlayerLoggerService {

    void log(int playerId, String info);
}
