package net.drasavel.core.api;

import org.jooq.DSLContext;

/**
 * Static access to the SQL service that DefaultSQLService hands over once it is connected.
 */
public final class SQL {

    private static SQLService sqlService;

    public static void setSqlService(SQLService sqlService) {
        SQL.sqlService = sqlService;
    }

    public static DSLContext getJooq() {
        return sqlService.getJooq();
    }

    public static DSLContext getSlaveJooq() {
        return sqlService.getSlaveJooq();
    }

    public static DSLContext getModeJooq() {
        return sqlService.getModeJooq();
    }

    /**
     * The database name DefaultSQLService stores as "database-name" from the end of its url.
     */
    public static String currentSchemaName() {
        return (String) getJooq().data("database-name");
    }

    private SQL() {
        throw new UnsupportedOperationException();
    }
}
