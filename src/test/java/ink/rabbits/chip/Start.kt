/*
 * The app's start under Robolectric, its host here: launches MainActivity and, as the Dart side
 * would, sends status over the push channel and updateDirectory over the update channel, printing
 * both replies. Run with: mvn -q test -Dtest=Start
 */
package ink.rabbits.chip

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.push("status")
        val directory = activity.update("updateDirectory")
        println("ink.rabbits.chip/push status -> $status")
        println("ink.rabbits.chip/update updateDirectory -> $directory")
        assertTrue(status.answered && directory.answered)
    }
}
