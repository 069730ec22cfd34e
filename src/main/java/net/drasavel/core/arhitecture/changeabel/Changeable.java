package net.drasavel.core.arhitecture.changeabel;

/**
 * Marks a class whose changes ChangeableTable keeps.
 */
public interface Changeable {
}
