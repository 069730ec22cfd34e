package net.drasavel.core.api;

import java.util.UUID;

import lombok.Value;

/**
 * Immutable skin value: name, uuid, signature and texture value.
 */
@Value
public class Skin {

    String name;
    UUID uuid;
    String signature;
    String value;
}
