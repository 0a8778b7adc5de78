/*
 * Binds per-service token settings from properties under token.service into a Spring component.
 */
package tech.solvaria.server.common.service.token

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component
@ConfigurationProperties(prefix = "token.service")
data class TokenServiceConfig(
    var services: Map<String, ServiceConfig>
) {

    /**
     * Unset properties keep their defaults; for example, expireMins is 60*24*7 = 10080 minutes.
     */
    data class ServiceConfig(
        var keyPrefix: String? = null,
        var bothLoginCount: Int = -1,
        var expireMins: Int = 60 * 24 * 7
    )
}
