package net.drasavel.core.api;

/**
 * Published once the core's context is up.
 */
public class AfterServerStartupEvent {
}
