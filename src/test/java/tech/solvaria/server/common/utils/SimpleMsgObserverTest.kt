/*
 * Checks SimpleMsgObserver with a timeout in milliseconds. A message triggered for a key reaches
 * the channel registered for it. A trigger that no one receives blocks for the whole timeout and
 * then drops the key, so a later trigger returns at once.
 */
package tech.solvaria.server.common.utils

import kotlin.system.measureTimeMillis
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SimpleMsgObserverTest {

    @Test
    fun `a registered receiver gets the triggered message`() = runBlocking {
        val observer = SimpleMsgObserver<String>(1000)
        val channel = observer.register("k")
        val received = async { channel.receive() }
        observer.trigger("k", "hello")
        assertEquals("hello", received.await())
    }

    @Test
    fun `trigger with no receiver gives up after the timeout and drops the key`() = runBlocking {
        val observer = SimpleMsgObserver<String>(200)
        observer.register("k")
        // Nobody receives, so this first trigger takes at least the 200 ms timeout.
        assertTrue(measureTimeMillis { observer.trigger("k", "lost") } >= 200)
        // The key was dropped, so this trigger does not wait the full timeout again.
        assertTrue(measureTimeMillis { observer.trigger("k", "again") } < 200)
    }
}
