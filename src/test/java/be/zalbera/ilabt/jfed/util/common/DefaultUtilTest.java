/*
 * Exercises the DefaultUtil helpers, which each return their argument unchanged when it is
 * non-null and otherwise substitute a default: an empty value, zero, a new mutable collection, or
 * a supplier's result.
 */
package be.zalbera.ilabt.jfed.util.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultUtilTest {

    @Test
    void nullToEmptyKeepsValueAndGivesImmutableEmpty() {
        List<String> list = new ArrayList<>();
        assertSame(list, DefaultUtil.nullToEmpty(list));
        String s = null;
        assertEquals("", DefaultUtil.nullToEmpty(s));
        List<String> nullList = null;
        List<String> empty = DefaultUtil.nullToEmpty(nullList);
        assertTrue(empty.isEmpty());
        // The empty list handed back for null is immutable, so callers must not add to it.
        assertThrows(UnsupportedOperationException.class, () -> empty.add("x"));
    }

    @Test
    void nullToZeroGivesZeroOfTheType() {
        Long nullLong = null;
        assertEquals(Long.valueOf(0L), DefaultUtil.nullToZero(nullLong));
        // A non-null number comes back as its own value rather than zero.
        assertEquals(Double.valueOf(2.5), DefaultUtil.nullToZero(2.5));
    }

    @Test
    void nullToNewGivesFreshMutableCollection() {
        List<String> nullList = null;
        List<String> first = DefaultUtil.nullToNewArrayList(nullList);
        first.add("x");
        // Each null call builds a new list, so the element added to the earlier one is not shared.
        assertNotSame(first, DefaultUtil.nullToNewArrayList(nullList));
        assertTrue(DefaultUtil.nullToNewArrayList(nullList).isEmpty());
        Set<String> nullSet = null;
        assertTrue(DefaultUtil.nullToNewHashSet(nullSet).add("x"));
        Map<String, String> nullMap = null;
        DefaultUtil.nullToNewHashMap(nullMap).put("k", "v");
        // A non-null collection passes through as the same instance rather than a copy.
        assertSame(first, DefaultUtil.nullToNewArrayList(first));
    }

    @Test
    void nullToDefaultCallsSupplierOnlyForNull() {
        String nullString = null;
        assertEquals("dflt", DefaultUtil.nullToDefault(nullString, () -> "dflt"));
        Integer value = 7;
        // The throwing supplier shows it is invoked only when the argument is null.
        assertSame(value, DefaultUtil.nullToDefault(value, () -> {
            throw new AssertionError("supplier called for a non-null argument");
        }));
    }
}
