/*
 * Starts a Spring Boot application that scans the whole tech.solvaria.server package tree, so the
 * library's beans load with it. It registers one TokenInterceptor built from the injected
 * TokenService and a whitelist map read from configuration.
 */
package tech.solvaria.server.example

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.bind.Bindable
import org.springframework.boot.context.properties.bind.Binder
import org.springframework.boot.runApplication
import org.springframework.core.env.Environment
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import tech.solvaria.server.common.service.token.TokenInterceptor
import tech.solvaria.server.common.service.token.TokenService

/**
 * Scans the library and puts TokenInterceptor, with the whitelist from example.whitelist, in front
 * of every request.
 */
@SpringBootApplication(scanBasePackages = ["tech.solvaria.server"])
open class ExampleApplication(
    private val tokenService: TokenService,
    private val environment: Environment
) : WebMvcConfigurer {

    override fun addInterceptors(registry: InterceptorRegistry) {
        // Binds every example.whitelist.* property into a String-to-String map. If none is set,
        // orElse gives an empty map. TestApplication's map pairs a Uid header value with the Token
        // that is accepted for it.
        val whiteList = Binder.get(environment)
            .bind("example.whitelist", Bindable.mapOf(String::class.java, String::class.java))
            .orElse(mapOf())
        // No path patterns are added, so Spring applies the interceptor to every handler path.
        registry.addInterceptor(TokenInterceptor(tokenService, whiteList))
    }
}

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args)
}
