package io.garbedor.app

import android.content.Intent
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The start: `mvn -q test-compile exec:java`. Launches the app under Robolectric, its host, prints its log, the
 * URL loaded and every script evaluated in the page, then hands each line of standard input, a JSON message, to
 * the page bridge `_gameWrapper` and prints what follows. Surefire's default includes skip this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class Start {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // Robolectric leaves threads running that would keep the JVM up.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }

        private fun describe(intent: Intent): String = intent.action + (intent.extras?.let { extras ->
            extras.keySet().joinToString(", ", " {", "}") { key ->
                @Suppress("DEPRECATION") val value = extras.get(key)
                "$key=" + if (value is Intent) describe(value) else value
            }
        } ?: "")
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = launch()
        println("Loaded ${shadowOf(webViewOf(activity)).lastLoadedUrl}")
        var printed = 0
        fun report() {
            activity.scripts().drop(printed).forEach { println("Script: $it") }
            printed = activity.scripts().size
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("Started: ${describe(it)}") }
        }
        report()
        System.`in`.bufferedReader().forEachLine { line ->
            activity.post(line)
            report()
        }
    }
}
