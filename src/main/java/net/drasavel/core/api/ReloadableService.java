/*
 * Anything that can reread its settings on demand through reload.
 */
package net.drasavel.core.api;

public interface ReloadableService {

    void reload();
}
