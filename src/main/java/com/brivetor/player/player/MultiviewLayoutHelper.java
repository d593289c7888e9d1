/*
 * Splits a w by h area into equal slot rectangles for one, two or four views, returning them in a
 * fixed order: left then right, or top-left, top-right, bottom-left, bottom-right.
 */
package com.brivetor.player.player;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MultiviewLayoutHelper {

    public static final MultiviewLayoutHelper INSTANCE = new MultiviewLayoutHelper();

    private MultiviewLayoutHelper() {
    }

    public final List<SlotRect> calculateSlots(int w, int h, int count) {
        if (count == 1) {
            return Collections.singletonList(new SlotRect(0, 0, w, h));
        } else if (count == 2) {
            // Odd sizes give the extra pixel to the second slot: with w = 1921, halfW is 960 and
            // the right slot's third argument is 1921 - 960 = 961, so the slots cover the full
            // width.
            int halfW = w / 2;
            return Arrays.asList(new SlotRect[]{
                    new SlotRect(0, 0, halfW, h),
                    new SlotRect(halfW, 0, w - halfW, h)
            });
        } else if (count == 4) {
            int halfW = w / 2;
            int halfH = h / 2;
            return Arrays.asList(new SlotRect[]{
                    new SlotRect(0, 0, halfW, halfH),           // Top-left
                    new SlotRect(halfW, 0, w - halfW, halfH),   // Top-right
                    new SlotRect(0, halfH, halfW, h - halfH),   // Bottom-left
                    new SlotRect(halfW, halfH, w - halfW, h - halfH) // Bottom-right
            });
        }
        
        // Any other count, including 0, 3 or a negative value, yields an empty list rather than an
        // error.
        return Collections.emptyList();
    }
}
