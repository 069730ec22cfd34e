/*
 * Immutable event naming the reloadable service that was reloaded.
 */
package net.drasavel.core.api;

import lombok.Value;

@Value
public class ServiceReloadEvent {

    ReloadableService service;
}
