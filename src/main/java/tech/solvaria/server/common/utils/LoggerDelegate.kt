/*
 * Property delegate that creates an SLF4J logger named after the owning object's runtime class on
 * first read, then returns the cached instance.
 */
package tech.solvaria.server.common.utils

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoggerDelegate: ReadOnlyProperty<Any?, Logger> {

    private var logger: Logger? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): Logger {
        if (logger == null) {
            // The logger is named after the runtime class, so a subclass gets its own name. Use as
            // a top-level property, where thisRef is null, throws.
            logger = createLogger(thisRef!!.javaClass)
        }
        return logger!!
    }

    companion object {
        private fun <T> createLogger(clazz: Class<T>): Logger {
            return LoggerFactory.getLogger(clazz);
        }
    }

}
