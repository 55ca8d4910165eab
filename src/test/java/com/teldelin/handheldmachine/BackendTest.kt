package com.teldelin.handheldmachine

import android.os.Looper
import backend.Backend
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in on this machine and points the app's requests at it. */
abstract class BackendTest {
    lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend()
        System.setProperty("rxhttp.baseUrl", backend.start())
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("rxhttp.baseUrl")
    }

    /** Runs the main looper, frames included, until the condition holds, as replies arrive from other threads. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
