package net.drasavel.core.api;

/**
 * What an IgnorePacket does with its players: adds them to an ignore list or removes them.
 */
public enum IgnoreAction {
    ADD, REMOVE
}
