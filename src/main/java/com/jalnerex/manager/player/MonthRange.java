/*
 * Keeps a set of inclusive integer intervals and answers whether a value falls inside any of them.
 */
package com.jalnerex.manager.player;

import java.util.HashSet;
import java.util.Set;

public class MonthRange {
    private Set<Pair> dates = new HashSet<>();
    /**
     * Adding an interval equal to one already stored changes nothing, since Pair compares by both
     * ends.
     */
    public void addInteval(int begin, int end) {
        Pair pair = new Pair(begin, end);
        dates.add(pair);
    }

    /**
     * Scans every interval with both ends inclusive: with the interval 3 to 5, both 3 and 5 give
     * true and 6 gives false. With no intervals it returns false.
     */
    public boolean checkDate(int date) {
        for (Pair pair : dates) {
            if (date >= pair.begin && date <= pair.end)
                return true;
        }

        return false;
    }

    /**
     * Value pair compared by begin and end, so the set keeps one copy of each interval.
     */
    private class Pair {
        int begin;
        int end;

        Pair(int begin, int end) {
            this.begin = begin;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Pair pair = (Pair) o;

            return begin == pair.begin && end == pair.end;

        }

        @Override
        public int hashCode() {
            return begin * 31 + end;
        }
    }
}
