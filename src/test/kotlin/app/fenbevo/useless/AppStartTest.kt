package app.fenbevo.useless

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as the launcher does, against the cloud stand-in, and prints what Today shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun newDeviceSeesToday() {
        Screens.start()
        Screens.waitFor("Today") { Screens.texts().isNotEmpty() }
        Screens.texts().forEach(::println)
        assertTrue(Screens.texts().isNotEmpty())
    }
}
