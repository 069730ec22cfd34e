package net.drasavel.core.arhitecture.changeabel;

import lombok.Value;

/**
 * One change of the object idBase, made by idChanger.
 */
@Value
public class Change {

    int idBase;
    int idChanger;
    int changeType;
    String oldValue;
    String newValue;
}
