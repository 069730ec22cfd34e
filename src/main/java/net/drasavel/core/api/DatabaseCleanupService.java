package net.drasavel.core.api;

public interface DatabaseCleanupService {

    /**
     * The query is run on the 'data' base from time to time.
     */
    void addSlaveCleanupQuery(String query);
}
