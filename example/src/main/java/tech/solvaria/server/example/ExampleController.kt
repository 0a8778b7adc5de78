/*
 * Exposes login, identity, ping and logout endpoints on top of TokenService. Each request first
 * passes the TokenInterceptor that ExampleApplication registers. Login is exempt through
 * IgnoreTokenCheck, so a client can get its first token. Ping may arrive without a Uid header
 * through SupportEmptyUid. The other handlers read Uid, Token and Service headers that the
 * interceptor has already checked.
 */
package tech.solvaria.server.example

import javax.validation.Valid
import javax.validation.constraints.NotBlank
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RestController
import tech.solvaria.server.common.base.BaseController
import tech.solvaria.server.common.base.CommonResponseStatus
import tech.solvaria.server.common.base.DataResponse
import tech.solvaria.server.common.base.ResponseException
import tech.solvaria.server.common.service.token.TokenException
import tech.solvaria.server.common.service.token.TokenParam
import tech.solvaria.server.common.service.token.TokenService
import tech.solvaria.server.common.service.token.annotation.IgnoreTokenCheck
import tech.solvaria.server.common.service.token.annotation.SupportEmptyUid

@RestController
class ExampleController(private val tokenService: TokenService) : BaseController() {

    data class LoginRequest(@field:NotBlank(message = "uid must not be blank") val uid: String = "")

    /**
     * Issues a token for the uid and the Service header; an unknown service answers code 405.
     */
    @IgnoreTokenCheck
    @PostMapping("/login")
    fun login(@Valid @RequestBody request: LoginRequest, @RequestHeader("Service") service: String): DataResponse<String> {
        /**
         * A TokenException from updateToken, for example for a service that is not configured, is
         * rewrapped as a ResponseException carrying an INVALID_REQUEST DataResponse.
         * BaseController can then answer it in the common response shape.
         */
        val token = try {
            tokenService.updateToken(request.uid, service)
        } catch (e: TokenException) {
            throw ResponseException(e, DataResponse<Any>(CommonResponseStatus.INVALID_REQUEST))
        }
        return DataResponse(data = token)
    }

    /**
     * Reaching this handler means the interceptor accepted the Uid and Token for the Service, so
     * the header can simply be echoed.
     */
    @GetMapping("/me")
    fun me(@RequestHeader("Uid") uid: String) = DataResponse(data = uid)

    /**
     * The Uid header is optional here because SupportEmptyUid lets a request without it through.
     * In that case the response data is null.
     */
    @SupportEmptyUid
    @GetMapping("/ping")
    fun ping(@RequestHeader("Uid", required = false) uid: String?) = DataResponse(data = uid)

    @PostMapping("/logout")
    fun logout(
        @RequestHeader("Uid") uid: String,
        @RequestHeader("Token") token: String,
        @RequestHeader("Service") service: String
    ): DataResponse<Any> {
        // Revokes only the token sent with this request. Other tokens of the same uid and service
        // stay valid.
        tokenService.deleteToken(TokenParam(uid, token, service))
        return DataResponse()
    }

    @PostMapping("/logout-all")
    fun logoutAll(@RequestHeader("Uid") uid: String, @RequestHeader("Service") service: String): DataResponse<Any> {
        // Revokes every token of this uid under the given service, including the one used for this
        // request.
        tokenService.deleteTokenForUidService(uid, service)
        return DataResponse()
    }
}
