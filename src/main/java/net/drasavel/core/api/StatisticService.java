/*
 * Integer statistics per player and name: read, add to or set, plus removeCache.
 */
package net.drasavel.core.api;

public interface StatisticService {

    int getStatistic(int playerId, String statisticName);

    void addStatistic(int playerId, String statisticName, int value);

    void setStatistic(int playerId, String statisticName, int value);

    void removeCache(int playerId);
}
