package com.brivetor.player.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ModelsKt {
    @NotNull
    public static final String idString(@Nullable Object object) {
        if (object == null) return "";
        // Numbers become integer text, so 12.0 and 12.9 both yield "12".
        if (object instanceof Number) return String.valueOf(((Number) object).longValue());
        return object.toString();
    }
}
