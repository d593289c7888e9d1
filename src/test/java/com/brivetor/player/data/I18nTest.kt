package com.brivetor.player.data

import org.junit.Assert.assertEquals
import org.junit.Test

/** The translation tables that t() reads: one per offered language, each complete. */
class I18nTest {

    @Test
    fun everyLanguageHasTheEnglishKeysAndPlaceholders() {
        @Suppress("UNCHECKED_CAST")
        val dict = I18n::class.java.getDeclaredField("DICT").apply { isAccessible = true }.get(I18n) as Map<String, Map<String, String>>
        assertEquals(I18n.LANGUAGES.map { it.code }.toSet(), dict.keys)
        // A missing key falls back to English without a word; a lost placeholder drops its value.
        fun marks(s: String) = Regex("""\{\w+\}|\n""").findAll(s).map { it.value }.sorted().toList()
        for ((code, table) in dict) {
            assertEquals(code, I18N_EN.keys, table.keys)
            for ((key, en) in I18N_EN) assertEquals("$code $key", marks(en), marks(table.getValue(key)))
        }
    }
}
