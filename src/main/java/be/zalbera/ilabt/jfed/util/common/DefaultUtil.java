/*
 * Static helpers that swap a null argument for a substitute value and return any non-null argument
 * unchanged as the same object, so callers can use the result without a null check. The
 * nullToEmpty forms give an empty string or an immutable empty collection. The nullToZero forms
 * give a boxed zero. The nullToNew forms give a fresh mutable collection. The nullToDefault forms
 * call a supplier to build the value.
 */
package be.zalbera.ilabt.jfed.util.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DefaultUtil {

    @Nonnull
    public static String nullToEmpty(@Nullable String in) {
        return (in == null) ? "" : in;
    }

    @Nonnull
    public static <T> List<T> nullToEmpty(@Nullable List<T> in) {
        // The empty list from Collections is immutable, so adding to the result fails when the
        // input was null; use nullToNewArrayList when the caller must modify it.
        return (in == null) ? Collections.emptyList() : in;
    }

    @Nonnull
    public static <T> Set<T> nullToEmpty(@Nullable Set<T> in) {
        return (in == null) ? Collections.emptySet() : in;
    }

    @Nonnull
    public static <K, V> Map<K, V> nullToEmpty(@Nullable Map<K, V> in) {
        return (in == null) ? Collections.emptyMap() : in;
    }

    @Nonnull
    public static <T> Collection<T> nullToEmpty(@Nullable Collection<T> in) {
        // A null Collection becomes an empty List, which satisfies any Collection caller.
        return (in == null) ? Collections.emptyList() : in;
    }

    @Nonnull
    public static Integer nullToZero(@Nullable Integer in) {
        // For example, null gives 0 and 7 gives the same Integer 7.
        return (in == null) ? 0 : in;
    }

    @Nonnull
    public static Long nullToZero(@Nullable Long in) {
        return (in == null) ? 0L : in;
    }

    @Nonnull
    public static Double nullToZero(@Nullable Double in) {
        return (in == null) ? 0.0 : in;
    }

    @Nonnull
    public static Float nullToZero(@Nullable Float in) {
        return (in == null) ? 0.0f : in;
    }

    @Nonnull
    public static <T> List<T> nullToNewArrayList(@Nullable List<T> in) {
        // A new list is made on each null call; changes to it reach the caller's field only if the
        // result is stored back there.
        return (in == null) ? new ArrayList<>() : in;
    }

    @Nonnull
    public static <T> Set<T> nullToNewHashSet(@Nullable Set<T> in) {
        return (in == null) ? new HashSet<>() : in;
    }

    @Nonnull
    public static <K, V> Map<K, V> nullToNewHashMap(@Nullable Map<K, V> in) {
        return (in == null) ? new HashMap<>() : in;
    }


    @Nonnull
    public static <T extends Number> T nullToDefault(@Nullable T in, @Nonnull Supplier<? extends T> defaultSupplier) {
        // The supplier is called only when in is null, so a costly default is never built for a
        // non-null input.
        return (in == null) ? defaultSupplier.get() : in;
    }

    @Nonnull
    public static String nullToDefault(@Nullable String in, @Nonnull Supplier<? extends String> defaultSupplier) {
        return (in == null) ? defaultSupplier.get() : in;
    }

    @Nonnull
    public static <T> List<T> nullToDefault(@Nullable List<T> in, @Nonnull Supplier<? extends List<T>> defaultSupplier) {
        return (in == null) ? defaultSupplier.get() : in;
    }

    @Nonnull
    public static <T> Set<T> nullToDefault(@Nullable Set<T> in, @Nonnull Supplier<? extends Set<T>> defaultSupplier) {
        return (in == null) ? defaultSupplier.get() : in;
    }

    @Nonnull
    public static <K, V> Map<K, V> nullToDefault(@Nullable Map<K, V> in, @Nonnull Supplier<? extends Map<K, V>> defaultSupplier) {
        return (in == null) ? defaultSupplier.get() : in;
    }

    @Nonnull
    public static <T> Collection<T> nullToDefault(@Nullable Collection<T> in, @Nonnull Supplier<? extends Collection<T>> defaultSupplier) {
        return (in == null) ? defaultSupplier.get() : in;
    }
}
