package tech.solvaria.server.common

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import tech.solvaria.server.common.service.token.TokenInterceptor
import tech.solvaria.server.common.service.token.TokenService

/**
 * The host application of the tests: scans the library and the test controllers and puts
 * TokenInterceptor, with a whitelist, in front of Spring MVC.
 */
@SpringBootApplication
open class TestApplication(private val tokenService: TokenService) : WebMvcConfigurer {

    override fun addInterceptors(registry: InterceptorRegistry) {
        registry.addInterceptor(TokenInterceptor(tokenService, mapOf("white" to "white-token", "blank" to "")))
    }
}
