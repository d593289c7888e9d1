package com.brivetor.player.player

import kotlin.math.abs

/**
 * Pure detection logic for Auto Frame Rate (source FPS → matching display
 * mode of the current resolution), unit-testable without a Display.
 *
 * Detection is driven by presentation-timestamp deltas; taking the median
 * of the positive deltas tolerates a handful of bad timestamps in the window.
 */
object FrameRateMatcher {

    data class Mode(val id: Int, val width: Int, val height: Int, val refreshRate: Float)

    /**
     * Estimate the source fps from a window of presentation timestamps (µs).
     *
     * Rules:
     *  - requires at least 8 timestamps;
     *  - uses the median of the positive deltas between the sorted timestamps;
     *  - returns `0.0f` when no positive delta remains;
     *  - `0.0f` means "do not switch".
     */
    fun estimateFps(ptsUs: LongArray): Float {
        if (ptsUs.size < 8) return 0f
        /**
         * Sorting first turns out-of-order timestamps into positive deltas in presentation order.
         */
        val sorted = ptsUs.sorted()
        var deltasUs = (1 until sorted.size).map { sorted[it] - sorted[it - 1] }
            .filter { it > 0L }
            .sorted()
        // If every delta is rejected (e.g. all zero), there is nothing to measure.
        if (deltasUs.isEmpty()) return 0f
        /**
         * With an even count this takes the upper of the two middle deltas. Example: deltas of
         * 41708 µs give 1_000_000 / 41708 ≈ 23.98 fps.
         */
        return 1_000_000f / deltasUs[deltasUs.size / 2]
    }

    /**
     * From the display modes at [current]'s resolution, pick one whose refresh
     * rate is a whole multiple of [fps], preferring the rate closest to [fps]
     * (doubled for 24.5–30.5 fps content). Returns null ("do not switch") when
     * there is none, when [fps] is out of range, or when it is [current] itself.
     */
    fun pickMode(modes: List<Mode>, current: Mode, fps: Float): Mode? {
        if (fps < 10f || fps > 121f) return null
        // Example: 25 fps targets 50 Hz, so 50 Hz wins over 25 Hz and 100 Hz when all three are
        // offered.
        val target = if (fps in 24.5f..30.5f) fps * 2f else fps
        return modes
            .filter { it.width == current.width && it.height == current.height }
            .filter { m ->
                val n = Math.round(m.refreshRate / fps).coerceAtLeast(1)
                // Relative tolerance of 0.2%: for 23.976 fps, 47.952 Hz passes with n = 2, while
                // 60 Hz gets n = 3 and is off by about 20%.
                abs(m.refreshRate - n * fps) / m.refreshRate < 0.002f
            }
            .minByOrNull { abs(it.refreshRate - target) }
            ?.takeIf { it.id != current.id }
    }
}
