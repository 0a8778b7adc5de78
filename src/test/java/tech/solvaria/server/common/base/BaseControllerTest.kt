/*
 * Checks through MockMvc that BaseController turns every kind of handler failure into HTTP 200
 * with a DataResponse body. A validation error gives code 400 and the constraint message. A
 * ResponseException keeps its own code and message. Any other exception gives code 500 and a fixed
 * message. The controller below fails in exactly these three ways.
 */
package tech.solvaria.server.common.base

import javax.validation.Valid
import javax.validation.constraints.NotBlank
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.RequestBuilder
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController
import tech.solvaria.server.common.service.token.annotation.IgnoreTokenCheck

/**
 * The field is nullable, so an empty or missing name reaches bean validation, and NotBlank reports
 * it.
 */
data class NameForm(@field:NotBlank(message = "name must not be blank") val name: String?)

/**
 * Exempt from TokenInterceptor at class level, because TestApplication installs it for every
 * request and these calls send no token headers.
 */
@IgnoreTokenCheck
@RestController
class ErrorTestController : BaseController() {
    @PostMapping("/errors/valid")
    fun valid(@Valid @RequestBody form: NameForm) = form.name

    @GetMapping("/errors/response")
    fun response(): String = throw ResponseException("boom", 418, "自定义错误")

    /**
     * An unrelated exception type, so it can only hit the catch-all mapping to code 500.
     */
    @GetMapping("/errors/other")
    fun other(): String = throw IllegalStateException("boom")
}

@SpringBootTest
@AutoConfigureMockMvc
class BaseControllerTest {

    @Autowired
    lateinit var mockMvc: MockMvc

    private fun expectBody(request: RequestBuilder, json: String) {
        // Strict JSON comparison fails on extra or missing fields, so the body must hold exactly
        // success, code, message and data.
        mockMvc.perform(request).andExpect(status().isOk).andExpect(content().json(json, true))
    }

    @Test
    fun `answers every failure with HTTP 200 and a DataResponse`() {
        // An empty name breaks NotBlank and yields that annotation's message.
        val invalid = post("/errors/valid").contentType(MediaType.APPLICATION_JSON).content("""{"name":""}""")
        expectBody(invalid, """{"success":false,"code":400,"message":"name must not be blank","data":null}""")
        expectBody(get("/errors/response"), """{"success":false,"code":418,"message":"自定义错误","data":null}""")
        expectBody(get("/errors/other"), """{"success":false,"code":500,"message":"系统内部错误","data":null}""")
    }
}
