/*
 * Unit checks that need no database: ProtocolVersion ordering and lookup, JSON round trips for
 * IgnorePacket and RedisChatMessage, and IntervalCollector's mapping of integer ranges to objects.
 * ProtocolVersion keeps one shared list of values that can grow, so the version registered here
 * stays for the rest of the run.
 */
package net.drasavel.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.drasavel.core.api.IgnoreAction;
import net.drasavel.core.api.IgnorePacket;
import net.drasavel.core.util.collectors.IntervalCollector;

import org.junit.jupiter.api.Test;

class ValueHelpersTest {

    @Test
    void protocolVersionsAreOrderedWithTheOldIdsFirst() {
        // The order follows release rather than the protocol number, with the oldest version,
        // 1.4.7, first in getValues.
        assertTrue(ProtocolVersion.MINECRAFT_1_6_4.isBefore(ProtocolVersion.MINECRAFT_1_7_5));
        assertTrue(ProtocolVersion.MINECRAFT_1_4_7.isBefore(ProtocolVersion.MINECRAFT_1_6_4));
        assertTrue(ProtocolVersion.MINECRAFT_1_8.isAfter(ProtocolVersion.MINECRAFT_1_7_10));
        assertTrue(ProtocolVersion.MINECRAFT_1_8.isBeforeOrEq(ProtocolVersion.MINECRAFT_1_8));
        assertTrue(ProtocolVersion.MINECRAFT_1_13.isAfterOrEq(ProtocolVersion.MINECRAFT_1_12_2));
        assertSame(ProtocolVersion.MINECRAFT_1_4_7, ProtocolVersion.getValues().get(0));
    }

    @Test
    void protocolVersionsAreFoundByNameAndNumberAndUnknownIdsRegisterOnce() {
        // valueOf takes either a constant name or a protocol number as text ("47" gives 1.8); an
        // unknown name throws IllegalArgumentException.
        assertSame(ProtocolVersion.MINECRAFT_1_8, ProtocolVersion.valueOf("MINECRAFT_1_8"));
        assertSame(ProtocolVersion.MINECRAFT_1_8, ProtocolVersion.valueOf("47"));
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.valueOf("MINECRAFT_2_0"));

        // The size is read first because versions registered elsewhere in the same run stay in the
        // shared list.
        int before = ProtocolVersion.getValues().size();
        // The unknown number 999 is registered once: the second call returns the same instance, so
        // does the name MINECRAFT_UNKNOWN_999, and the list grows by exactly one at its end.
        ProtocolVersion unknown = ProtocolVersion.getVersion(999);
        assertSame(unknown, ProtocolVersion.getVersion(999));
        assertSame(unknown, ProtocolVersion.valueOf("MINECRAFT_UNKNOWN_999"));
        assertEquals(before + 1, ProtocolVersion.getValues().size());
        assertSame(unknown, ProtocolVersion.getValues().get(before));
    }

    @Test
    void packetsSurviveJsonAndBadJsonGivesNull() {
        IgnorePacket packet = IgnorePacket.fromJSON(new IgnorePacket(7, List.of(1, 2), IgnoreAction.REMOVE).asJSON());
        assertEquals(7, packet.getSessionId());
        // The players are copied into a List so equality holds whatever collection type the
        // decoded packet uses.
        assertEquals(List.of(1, 2), List.copyOf(packet.getPlayers()));
        assertEquals(IgnoreAction.REMOVE, packet.getIgnoreAction());
        // Malformed JSON gives null instead of an exception, for both message types.
        assertNull(IgnorePacket.fromJSON("{not json"));

        RedisChatMessage message = RedisChatMessage.fromJSON(new RedisChatMessage(List.of(3), "chat.hello", "Steve", "hub").asJSON());
        assertEquals(List.of(3), List.copyOf(message.getRecipients()));
        assertEquals("chat.hello", message.getMessageKey());
        // The values passed after the key come back as an array in the same order.
        assertArrayEquals(new String[]{"Steve", "hub"}, message.getReplaced());
        assertNull(RedisChatMessage.fromJSON("{not json"));
    }

    @Test
    void intervalCollectorBoundsAreInclusiveAndTheFirstAddedWins() {
        IntervalCollector collector = new IntervalCollector();
        // [1,10] and [5,20] overlap on 5 to 10, and a gets a second, separate interval, [30,40].
        collector.addObject(1, 10, "a");
        collector.addObject(5, 20, "b");
        collector.addObject(30, 40, "a");
        assertEquals("a", collector.getObject(1));
        assertEquals("a", collector.getObject(10));
        // 5 lies in both intervals and gives a, the one added first; 20 is b's inclusive upper
        // bound, and 21 is past every interval.
        assertEquals("a", collector.getObject(5));
        assertEquals("b", collector.getObject(20));
        assertNull(collector.getObject(21));

        // Removing a drops both of its intervals and leaves only b, so 5 now falls through to b.
        collector.removeObject("a");
        assertEquals(1, collector.size());
        assertNull(collector.getObject(35));
        assertEquals("b", collector.getObject(5));
    }
}
