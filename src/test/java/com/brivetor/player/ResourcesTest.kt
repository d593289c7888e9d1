/*
 * Robolectric checks that the committed view bindings and R ids agree with the resources built
 * into the test APK. One test finds every binding class through its source file, inflates it by
 * reflection and checks each public field. The other looks resources up by name and compares them
 * with the R constants.
 */
package com.brivetor.player

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /** Every committed binding inflates its layout and finds each view it declares. */
    @Test
    fun everyBindingInflatesWithAllItsViews() {
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_IPTVPlayer)
        val inflater = LayoutInflater.from(ctx)
        // The path is relative to the working directory, so the test must run from the module
        // folder. Elsewhere list() returns null and the !! fails.
        val names = File("src/main/java/com/brivetor/player/databinding").list()!!
            .filter { it.endsWith("Binding.java") }.map { it.removeSuffix(".java") }
        // A fixed count, so adding or removing a binding means updating this number.
        assertEquals(28, names.size)
        for (name in names) {
            val cls = Class.forName("com.brivetor.player.databinding.$name")
            val binding = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
            // The cast fails if a public field is not a View. A null field means the inflated
            // layout lacks that id.
            for (f in cls.fields) assertNotNull("$name.${f.name}", f.get(binding) as View?)
        }
    }

    /** aapt gives each resource the id that the committed R.java holds. */
    @Test
    fun committedIdsAreTheApkIds() {
        val res = RuntimeEnvironment.getApplication().resources
        val pkg = RuntimeEnvironment.getApplication().packageName
        assertEquals(R.id.rvQuickChannels, res.getIdentifier("rvQuickChannels", "id", pkg))
        assertEquals(R.layout.activity_phone_player, res.getIdentifier("activity_phone_player", "layout", pkg))
        assertEquals(R.style.Theme_IPTVPlayer_Fullscreen, res.getIdentifier("Theme.IPTVPlayer.Fullscreen", "style", pkg))
        assertEquals("RadaTV", res.getString(R.string.app_name))
    }
}
