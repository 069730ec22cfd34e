/*
 * Registry of Minecraft protocol versions. Each version is a named constant with its protocol
 * number, and the registry offers lookup by number or name and comparisons of order. Every
 * constructor call registers the new instance in values, which is kept sorted by position, and in
 * byId and byName. Comparisons use position rather than the protocol number. Versions built with
 * oldId get the number minus 100, which puts them below the later versions whose numbers start
 * again from small values. A number that is not yet known creates and registers a new instance on
 * demand.
 */
package net.drasavel.core.util;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ProtocolVersion {

    /**
     * Static fields initialise in textual order. The registries must therefore stay above the
     * constants, or the constants' constructors would find them null.
     */
    private static final List<ProtocolVersion> values = new ArrayList<>();
    private static final Int2ObjectOpenHashMap<ProtocolVersion> byId = new Int2ObjectOpenHashMap<>();
    private static final Map<String, ProtocolVersion> byName = new HashMap<>();

    public static ProtocolVersion MINECRAFT_1_20_2 = new ProtocolVersion("MINECRAFT_1_20_2", 764);
    public static ProtocolVersion MINECRAFT_1_20 = new ProtocolVersion("MINECRAFT_1_20", 763);
    public static ProtocolVersion MINECRAFT_1_19_4 = new ProtocolVersion("MINECRAFT_1_19_4", 762);
    public static ProtocolVersion MINECRAFT_1_19_3 = new ProtocolVersion("MINECRAFT_1_19_3", 761);
    public static ProtocolVersion MINECRAFT_1_19_2 = new ProtocolVersion("MINECRAFT_1_19_2", 760);
    public static ProtocolVersion MINECRAFT_1_19 = new ProtocolVersion("MINECRAFT_1_19", 759);
    public static ProtocolVersion MINECRAFT_1_18_2 = new ProtocolVersion("MINECRAFT_1_18_2", 758);
    public static ProtocolVersion MINECRAFT_1_18 = new ProtocolVersion("MINECRAFT_1_18", 757);
    public static ProtocolVersion MINECRAFT_1_17_1 = new ProtocolVersion("MINECRAFT_1_17_1", 756);
    public static ProtocolVersion MINECRAFT_1_17 = new ProtocolVersion("MINECRAFT_1_17", 755);
    public static ProtocolVersion MINECRAFT_1_16_4 = new ProtocolVersion("MINECRAFT_1_16_4", 754);
    public static ProtocolVersion MINECRAFT_1_16_3 = new ProtocolVersion("MINECRAFT_1_16_3", 753);
    public static ProtocolVersion MINECRAFT_1_16_2 = new ProtocolVersion("MINECRAFT_1_16_2", 751);
    public static final ProtocolVersion MINECRAFT_1_16_1 = new ProtocolVersion("MINECRAFT_1_16_1", 736);
    public static final ProtocolVersion MINECRAFT_1_16 = new ProtocolVersion("MINECRAFT_1_16", 735);
    public static final ProtocolVersion MINECRAFT_1_15_2 = new ProtocolVersion("MINECRAFT_1_15_2", 578);
    public static ProtocolVersion MINECRAFT_1_15_1 = new ProtocolVersion("MINECRAFT_1_15_1", 575);
    public static ProtocolVersion MINECRAFT_1_15 = new ProtocolVersion("MINECRAFT_1_15", 573);
    public static ProtocolVersion MINECRAFT_1_14_4 = new ProtocolVersion("MINECRAFT_1_14_4", 498);
    public static ProtocolVersion MINECRAFT_1_14_3 = new ProtocolVersion("MINECRAFT_1_14_3", 490);
    public static ProtocolVersion MINECRAFT_1_14_2 = new ProtocolVersion("MINECRAFT_1_14_2", 485);
    public static ProtocolVersion MINECRAFT_1_14_1 = new ProtocolVersion("MINECRAFT_1_14_1", 480);
    public static ProtocolVersion MINECRAFT_1_14 = new ProtocolVersion("MINECRAFT_1_14", 477);
    public static ProtocolVersion MINECRAFT_1_13_2 = new ProtocolVersion("MINECRAFT_1_13_2", 404);
    public static ProtocolVersion MINECRAFT_1_13_1 = new ProtocolVersion("MINECRAFT_1_13_1", 401);
    public static final ProtocolVersion MINECRAFT_1_13 = new ProtocolVersion("MINECRAFT_1_13", 393);
    public static final ProtocolVersion MINECRAFT_1_12_2 = new ProtocolVersion("MINECRAFT_1_12_2", 340);
    public static ProtocolVersion MINECRAFT_1_12_1 = new ProtocolVersion("MINECRAFT_1_12_1", 338);
    public static ProtocolVersion MINECRAFT_1_12 = new ProtocolVersion("MINECRAFT_1_12", 335);
    public static ProtocolVersion MINECRAFT_1_11_1 = new ProtocolVersion("MINECRAFT_1_11_1", 316);
    public static ProtocolVersion MINECRAFT_1_11 = new ProtocolVersion("MINECRAFT_1_11", 315);
    public static ProtocolVersion MINECRAFT_1_10 = new ProtocolVersion("MINECRAFT_1_10", 210);
    public static ProtocolVersion MINECRAFT_1_9_4 = new ProtocolVersion("MINECRAFT_1_9_4", 110);
    public static ProtocolVersion MINECRAFT_1_9_2 = new ProtocolVersion("MINECRAFT_1_9_2", 109);
    public static ProtocolVersion MINECRAFT_1_9_1 = new ProtocolVersion("MINECRAFT_1_9_1", 108);
    public static ProtocolVersion MINECRAFT_1_9 = new ProtocolVersion("MINECRAFT_1_9", 107);
    public static final ProtocolVersion MINECRAFT_1_8 = new ProtocolVersion("MINECRAFT_1_8", 47);
    public static ProtocolVersion MINECRAFT_1_7_10 = new ProtocolVersion("MINECRAFT_1_7_10", 5);
    public static ProtocolVersion MINECRAFT_1_7_5 = new ProtocolVersion("MINECRAFT_1_7_5", 4);
    public static final ProtocolVersion MINECRAFT_1_6_4 = new ProtocolVersion("MINECRAFT_1_6_4", 78, true);
    public static ProtocolVersion MINECRAFT_1_6_2 = new ProtocolVersion("MINECRAFT_1_6_2", 74, true);
    public static ProtocolVersion MINECRAFT_1_6_1 = new ProtocolVersion("MINECRAFT_1_6_1", 73, true);
    public static ProtocolVersion MINECRAFT_1_5_2 = new ProtocolVersion("MINECRAFT_1_5_2", 61, true);
    public static ProtocolVersion MINECRAFT_1_5_1 = new ProtocolVersion("MINECRAFT_1_5_1", 60, true);
    public static ProtocolVersion MINECRAFT_1_4_7 = new ProtocolVersion("MINECRAFT_1_4_7", 51, true);

    private final String name;
    private final int version;
    /**
     * Ordering key: equal to version, or version minus 100 for oldId entries.
     */
    private int position;

    private ProtocolVersion(String name, int version) {
        this(name, version, false);
    }

    /**
     * Example: MINECRAFT_1_6_4 with 78 and oldId gets position -22, which sorts below
     * MINECRAFT_1_7_5 at position 4.
     */
    private ProtocolVersion(String name, int version, boolean oldId) {
        this.name = name;
        this.version = version;
        this.position = version;
        if (oldId) {
            this.position -= 100;
        }
        values.add(this);
        // The list is re-sorted after each addition, so it stays ascending by position even for
        // instances added later by getVersion.
        values.sort(Comparator.comparingInt(value -> value.position));
        // A repeated number or name replaces the earlier entry in these maps.
        byId.put(version, this);
        byName.put(name, this);
    }

    public int getVersion() {
        return version;
    }

    /**
     * Compares positions, so MINECRAFT_1_6_4.isBefore(MINECRAFT_1_7_5) is true even though 78 is
     * greater than 4.
     */
    public boolean isBeforeOrEq(ProtocolVersion another) {
        return Integer.compare(this.position, another.position) <= 0;
    }

    public boolean isBefore(ProtocolVersion another) {
        return Integer.compare(this.position, another.position) < 0;
    }

    public boolean isAfter(ProtocolVersion another) {
        return Integer.compare(this.position, another.position) > 0;
    }

    public boolean isAfterOrEq(ProtocolVersion another) {
        return Integer.compare(this.position, another.position) >= 0;
    }

    /**
     * Example: 999 is unknown, so it creates and registers "MINECRAFT_UNKNOWN_999" at position
     * 999. Later calls with 999 then return that same instance.
     */
    public static ProtocolVersion getVersion(int version) {
        ProtocolVersion result = byId.get(version);
        if (result != null) {
            return result;
        }
        return new ProtocolVersion("MINECRAFT_UNKNOWN_" + version, version);
    }

    /**
     * Tries the exact name first, then strips the unknown prefix and parses a number. "47" gives
     * MINECRAFT_1_8. Text that is not numeric, null included, ends in IllegalArgumentException
     * wrapping the NumberFormatException.
     */
    public static ProtocolVersion valueOf(String nameOrId) {
        ProtocolVersion result = byName.get(nameOrId);
        if (result != null) {
            return result;
        }
        nameOrId = StringUtils.removeStart(nameOrId, "MINECRAFT_UNKNOWN_");
        try {
            int version = Integer.parseInt(nameOrId);
            return getVersion(version);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("не удалось определить протокол " + nameOrId, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use only the protocol number, matching how byId keys its entries;
        // position and name are ignored.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProtocolVersion that = (ProtocolVersion) o;
        return version == that.version;
    }

    @Override
    public int hashCode() {
        return Objects.hash(version);
    }

    @Override
    public String toString() {
        return "ProtocolVersion{" +
                "name='" + name + '\'' +
                ", version=" + version +
                '}';
    }

    /**
     * Returns the live registry list, so callers see later additions, and any change they make
     * alters the registry.
     */
    public static List<ProtocolVersion> getValues() {
        return values;
    }

    public String getName() {
        return name;
    }

}
