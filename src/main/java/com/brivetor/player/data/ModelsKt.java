/*
 * Converts an arbitrary value to ID text, and null yields an empty string.
 */
package com.brivetor.player.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ModelsKt {
    @NotNull
    public static String idString(@Nullable Object value) {
        if (value == null) return "";
        // longValue truncates toward zero, so 12.0 gives "12" and 3.9 gives "3".
        if (value instanceof Number) return String.valueOf(((Number) value).longValue());
        return value.toString();
    }
}
