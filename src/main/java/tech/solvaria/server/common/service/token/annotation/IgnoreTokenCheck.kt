package tech.solvaria.server.common.service.token.annotation

/**
 * Skips every TokenInterceptor check for a handler method, or for every handler of a class.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreTokenCheck
