/*
 * Gives the three jOOQ contexts that SQL's static methods forward to.
 */
package net.drasavel.core.api;

import org.jooq.DSLContext;

public interface SQLService {

    DSLContext getJooq();

    DSLContext getSlaveJooq();

    DSLContext getModeJooq();
}
