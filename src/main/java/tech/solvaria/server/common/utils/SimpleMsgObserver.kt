/*
 * Hands one message from a producer to a coroutine waiting on a key. The waiter calls register to
 * get a channel, then trigger sends to it within timeoutMill milliseconds. Each key works only
 * once, because trigger always removes the channel it sent to afterwards, whether delivery succeeded,
 * timed out or failed.
 */
package tech.solvaria.server.common.utils

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout

class SimpleMsgObserver<T>(private val timeoutMill: Long) {

  private val logger by LoggerDelegate()
  private val observers = ConcurrentHashMap<String, Channel<T>>()

  fun register(key: String): Channel<T> {
    // The channel has no buffer, so send in trigger suspends until the registered side receives.
    // Registering the same key again replaces the earlier channel.
    val channel = Channel<T>()
    observers[key] = channel
    return channel
  }

  suspend fun trigger(key: String, msg: T) {
    // With no registered waiter, the message is dropped without logging.
    val channel = observers[key] ?: return
    try {
      withTimeout(timeoutMill) {
        channel.send(msg)
      }
    } catch (e: TimeoutCancellationException) {
      logger.error(
        "Msg observer for key: $key, msg: ${Utils.objectMapper.writeValueAsString(msg)} timeout with $timeoutMill mill seconds",
        e
      )
    } catch (e: CancellationException) {
      logger.error("Msg observer for key: $key, msg: ${Utils.objectMapper.writeValueAsString(msg)} is cancelled", e)
      throw e
    } catch (e: Exception) {
      logger.error("Msg observer for key: $key, msg: ${Utils.objectMapper.writeValueAsString(msg)} fail with exception", e)
    } finally {
      observers.remove(key, channel)
    }
  }
}
