/*
 * Keeps objects tagged with inclusive integer ranges in insertion order and finds the object whose
 * range contains a given value.
 */
package net.drasavel.core.util.collectors;

import java.util.LinkedList;

import lombok.Getter;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Класс-контейнер для хранения диапазонных данных
 */
@Getter
public class IntervalCollector {

    private final LinkedList<Triple<Integer, Integer, Object>> collector = new LinkedList<>();


    /**
     * No order check: if minRange exceeds maxRange, the entry can never match.
     */
    public void addObject(int minRange, int maxRange, Object object) {
        collector.add(new ImmutableTriple<>(minRange, maxRange, object));
    }

    /**
     * Returns the first match in insertion order, so an earlier overlapping range wins; for
     * example, 5 matches [1,5]. Returns null when nothing matches.
     */
    public Object getObject(int range) {
        for (Triple<Integer, Integer, Object> triple : collector)
            if (range >= triple.getLeft() && range <= triple.getMiddle())
                return triple.getRight();
        return null;
    }

    public void removeObject(Object o) {
        // Removes every entry holding an equal object, whatever its range.
        collector.removeIf(t -> t.getRight().equals(o));
    }

    public boolean isEmpty() {
        return collector.isEmpty();
    }

    public int size() { return collector.size(); }

}
