package tech.solvaria.server.common.service.token.annotation

/**
 * Lets a request with no Uid header reach this handler method without a token check.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class SupportEmptyUid
