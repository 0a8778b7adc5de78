/*
 * Exercises TokenInterceptor as TestApplication installs it, through MockMvc against small
 * controllers marked with IgnoreTokenCheck, SupportEmptyUid or neither, plus one direct preHandle
 * call. The tests pin down which requests reach a handler. A missing or unknown service gives code
 * 405. A missing uid or token, or a revoked one, gives code 401. They also check the whitelist
 * pairs and tokens issued and then revoked through TokenService.
 */
package tech.solvaria.server.common.service.token

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController
import tech.solvaria.server.common.base.BaseController
import tech.solvaria.server.common.service.token.annotation.IgnoreTokenCheck
import tech.solvaria.server.common.service.token.annotation.SupportEmptyUid

/**
 * Guarded, method-exempt and empty-uid handlers side by side, so each test changes only the
 * annotation under check.
 */
@RestController
class GateTestController : BaseController() {
    @GetMapping("/gate/guarded")
    fun guarded() = "guarded"

    @IgnoreTokenCheck
    @GetMapping("/gate/open")
    fun open() = "open"

    @SupportEmptyUid
    @GetMapping("/gate/anonymous")
    fun anonymous() = "anonymous"
}

/**
 * The class-level annotation covers handlers that carry no annotation of their own.
 */
@IgnoreTokenCheck
@RestController
class OpenGateTestController : BaseController() {
    @GetMapping("/gate/class-open")
    fun open() = "class-open"
}

@SpringBootTest
@AutoConfigureMockMvc
class TokenInterceptorTest {

    @Autowired
    lateinit var mockMvc: MockMvc

    @Autowired
    lateinit var tokenService: TokenService

    @AfterEach
    fun deleteTokens() {
        // Tokens issued by a test stay in the shared store, so all u1 tokens for service test are
        // revoked after each test.
        tokenService.deleteTokenForUidService("u1", "test")
    }

    /**
     * Builds a GET and adds each pair as a request header, in the given order.
     */
    private fun call(url: String, vararg headers: Pair<String, String>) =
        mockMvc.perform(get(url).apply { headers.forEach { header(it.first, it.second) } })

    private fun expectBody(url: String, body: String, vararg headers: Pair<String, String>) {
        // The body equals the handler's return string only when the request got through to the
        // handler.
        call(url, *headers).andExpect(content().string(body))
    }

    private fun expectCode(url: String, code: Int, vararg headers: Pair<String, String>) {
        // A refusal is recognized by success false and the expected code in the JSON body. The
        // HTTP status is not checked.
        call(url, *headers).andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.code").value(code))
    }

    @Test
    fun `lets OPTIONS through and refuses a handler that is not a controller method`() {
        // A preflight OPTIONS without any token headers is expected to produce an empty body, not
        // a refusal.
        mockMvc.perform(options("/gate/guarded")).andExpect(content().string(""))
        val response = MockHttpServletResponse()
        // A plain object is not a controller method. preHandle returns false and writes a body
        // with code 405 into the given response.
        assertFalse(TokenInterceptor(tokenService).preHandle(MockHttpServletRequest("GET", "/x"), response, Any()))
        assertTrue(response.contentAsString.contains("\"code\":405"))
    }

    @Test
    fun `IgnoreTokenCheck on a method or a class skips every check`() {
        expectBody("/gate/open", "open")
        expectBody("/gate/class-open", "class-open")
    }

    @Test
    fun `refuses a bad service, an empty uid and a missing token`() {
        // With no Service header, the request is refused with 405 before uid or token are looked
        // at.
        expectCode("/gate/guarded", 405, "Uid" to "u1", "Token" to "t")
        expectCode("/gate/guarded", 405, "Uid" to "u1", "Token" to "t", "Service" to "unknown")
        // A known service but no Uid gives 401 on a guarded handler. The next line shows that
        // SupportEmptyUid lets the same header set through.
        expectCode("/gate/guarded", 401, "Service" to "test")
        expectBody("/gate/anonymous", "anonymous", "Service" to "test")
        // A Uid without a Token is also 401.
        expectCode("/gate/guarded", 401, "Uid" to "u1", "Service" to "test")
    }

    @Test
    fun `passes a whitelisted pair but not an empty whitelisted token`() {
        // The whitelisted uid and token pass although TokenService never issued that token.
        expectBody("/gate/guarded", "guarded", "Uid" to "white", "Token" to "white-token", "Service" to "test")
        // TestApplication maps blank to an empty token. Any token sent for it is still refused, so
        // an empty whitelist value grants nothing.
        expectCode("/gate/guarded", 401, "Uid" to "blank", "Token" to "any", "Service" to "test")
    }

    @Test
    fun `passes an issued token and refuses it once revoked`() {
        // A real issued token opens the guarded handler, and the same headers are refused once
        // deleteToken has revoked it.
        val token = tokenService.updateToken("u1", "test")
        val headers = arrayOf("Uid" to "u1", "Token" to token, "Service" to "test")
        expectBody("/gate/guarded", "guarded", *headers)
        tokenService.deleteToken(TokenParam("u1", token, "test"))
        expectCode("/gate/guarded", 401, *headers)
    }
}
