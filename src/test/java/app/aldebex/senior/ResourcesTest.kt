/*
 * Resolves resources by their generated R ids on the Robolectric application. It checks each id
 * against its entry name, a format string's substitution and a colour value, for both the app's
 * own R class and the design system's.
 */
package app.aldebex.senior

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resource pipeline: committed R ids, public.xml pins and the aapt-built apk agree. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun committedIdsResolveToTheirResources() {
        // Mapping the id back to its entry name catches an id that points at a different resource.
        assertEquals("app_name", context.resources.getResourceEntryName(R.string.app_name))
        assertTrue(context.getString(R.string.app_name).isNotBlank())

        val next = context.getString(R.string.next_at, "۹:۳۰")
        // The result must hold the passed time and more text besides, which shows the argument was
        // substituted into a longer template.
        assertTrue(next, next.contains("۹:۳۰") && next.length > "۹:۳۰".length)

        val paper = context.getColor(app.aldebex.designsystem.R.color.aldebex_paper)
        // Colours come back as packed ARGB ints; the Long literal is converted because its top
        // alpha byte doesn't fit a signed Int literal.
        assertEquals(0xFFFFFBF3.toInt(), paper)
    }
}
