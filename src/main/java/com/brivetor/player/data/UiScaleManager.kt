/*
 * Persists a user-chosen grid scale in private shared preferences and uses its multiplier to size
 * grid layouts. getScale reads the stored enum name and falls back to NORMAL. calculateSpanCount
 * and calculateCardHeight both apply that multiplier, so a setScale call changes their later
 * results.
 */
package com.brivetor.player.data

import android.content.Context
import kotlin.math.max

object UiScaleManager {
    private const val PREFS = "iptv_ui_scale_prefs"
    private const val KEY_GRID_SCALE = "grid_scale"

    enum class GridScale(val title: String, val multiplier: Float) {
        SMALL("Küçük", 0.75f),
        NORMAL("Standart", 1.0f),
        LARGE("Büyük", 1.25f)
    }

    private fun getPrefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getScale(context: Context): GridScale {
        val name = getPrefs(context).getString(KEY_GRID_SCALE, GridScale.NORMAL.name)
        // If the stored name matches no constant, valueOf throws and the catch returns NORMAL.
        return try { GridScale.valueOf(name ?: GridScale.NORMAL.name) } catch (_: Exception) { GridScale.NORMAL }
    }

    fun setScale(context: Context, scale: GridScale) {
        getPrefs(context).edit().putString(KEY_GRID_SCALE, scale.name).apply()
    }

    fun calculateSpanCount(context: Context, isLandscape: Boolean, mobileSidePaddingDp: Int = 200): Int {
        val metrics = context.resources.displayMetrics
        val widthDp = metrics.widthPixels / metrics.density
        
        // Dinamik genişlik (marjları düşürür)
        val availableWidthDp = if (widthDp > 600) widthDp - mobileSidePaddingDp else widthDp
        
        // Hedef sütunlararası piksel genişlik (DP)
        val baseTargetCellDp = when {
            widthDp < 450 -> if (isLandscape) 125f else 165f
            widthDp < 600 -> if (isLandscape) 120f else 140f // Telefon
            else -> if (isLandscape) 110f else 140f // Tablet
        }
        
        val scaleFactor = getScale(context).multiplier
        val finalTargetCellDp = baseTargetCellDp * scaleFactor
        
        // For example, an 800dp-wide landscape tablet at NORMAL has 600dp available and a 110dp
        // target cell, giving 5 columns. The result never drops below 2.
        return max(2, (availableWidthDp / finalTargetCellDp).toInt())
    }

    fun calculateCardHeight(context: Context, isLandscape: Boolean): Int {
        // Landscape LARGE gives 180 × 1.25 = 225, and portrait SMALL gives 75.
        return ((if (isLandscape) 180f else 100f) * getScale(context).multiplier).toInt()
    }
}
