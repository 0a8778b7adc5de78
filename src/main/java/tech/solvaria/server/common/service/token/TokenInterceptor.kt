/*
 * Guards Spring MVC controller methods by checking the Uid, Token and Service request headers
 * before the handler runs. When a check fails, preHandle writes a JSON DataResponse body itself
 * and returns false to stop the request: NOT_LOGIN for identity failures and INVALID_REQUEST for a
 * bad handler or service. Checks run in a fixed order: OPTIONS requests, handler type,
 * IgnoreTokenCheck, service validity, uid and token presence, the whitelist, and then
 * TokenService.verifyToken. Any exception thrown along the way is logged and answered as
 * NOT_LOGIN.
 */
package tech.solvaria.server.common.service.token

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.springframework.web.method.HandlerMethod
import org.springframework.web.servlet.HandlerInterceptor

import tech.solvaria.server.common.base.CommonResponseStatus
import tech.solvaria.server.common.base.DataResponse
import tech.solvaria.server.common.service.token.annotation.IgnoreTokenCheck
import tech.solvaria.server.common.service.token.annotation.SupportEmptyUid
import tech.solvaria.server.common.utils.LoggerDelegate
import tech.solvaria.server.common.utils.Utils

/**
 * whiteList maps a uid to a fixed token that is accepted without asking tokenService; with the
 * default empty map, every request goes through verification.
 */
class TokenInterceptor(
    private val tokenService: TokenService,
    private val whiteList: Map<String, String> = mapOf()
) : HandlerInterceptor {

    private val logger by LoggerDelegate()

    override fun preHandle(request: HttpServletRequest, response: HttpServletResponse, handler: Any): Boolean {
        try {
            // The method name is compared case-insensitively, and an OPTIONS request passes before
            // any header, handler or annotation is examined.
            if ("OPTIONS".equals(request.method, ignoreCase = true)) {
                // allow option pre-verify request
                return true
            }
            val uid = request.getHeader("Uid")
            val token = request.getHeader("Token")
            val service = request.getHeader("Service")

            val handlerMethod: HandlerMethod
            // A handler that is not a HandlerMethod fails this cast and is rejected as an invalid
            // request rather than passed through.
            try {
                handlerMethod = handler as HandlerMethod
            } catch (e: Exception) {
                logger.error("invalid request: ${request.method}  ${request.requestURI}")
                responseInvalidRequest(response)
                return false
            }

            // The annotation is honoured on either the method or its declaring class, and it skips
            // every later step, including the service check.
            if (handlerMethod.getMethodAnnotation(IgnoreTokenCheck::class.java) != null ||
                handlerMethod.method.declaringClass.isAnnotationPresent(IgnoreTokenCheck::class.java)
            ) {
                return true
            }

            // This check comes before the uid check, so even SupportEmptyUid endpoints need a
            // Service header that tokenService accepts.
            if (!tokenService.isValidService(service)) {
                logger.error(
                    "invalid service {} param for url {} method: {} uid: {}",
                    service, request.requestURL, request.method, uid
                )
                responseInvalidRequest(response)
                return false
            }

            // Only a method-level SupportEmptyUid allows an empty uid, and in that case the token
            // is never checked or verified.
            if (uid.isNullOrEmpty()) {
                handlerMethod.getMethodAnnotation(SupportEmptyUid::class.java) ?: run {
                    logger.error(
                        "get empty uid for url {}, method {}, request ip {}",
                        request.requestURL, request.method, request.remoteHost
                    )
                    responseInvalidToken(response)
                    return false
                }
                return true
            } else if (token.isNullOrEmpty()) {
                logger.error(
                    "get empty token for url {} method: {}, uid {}",
                    request.requestURL, request.method, uid
                )
                responseInvalidToken(response)
                return false
            }

            // whitelisted uid/token pairs skip the token service check
            whiteList[uid]?.let {
                // An empty or mismatched whitelist entry does not reject the request; control
                // falls through to normal verification.
                if (it.isNotEmpty() && it == token) {
                    return true
                }
            }

            val verified = verify(uid, token, service)
            if (!verified) {
                logger.error("fail to verify token for uid {}", uid)
                responseInvalidToken(response)
                return false
            }
            return true
        } catch (e: Exception) {
            // Unexpected errors, including ones thrown by isValidService, end as NOT_LOGIN rather
            // than propagating to Spring.
            logger.error("token interceptor exception for url: ${request.requestURI}", e)
            responseInvalidToken(response)
            return false
        }
    }

    /**
     * Turns any exception from verifyToken into false, so a failing token service yields NOT_LOGIN
     * like a bad token.
     */
    private fun verify(uid: String, token: String, service: String): Boolean {
        val param = TokenParam(uid, token, service)
        return try {
            tokenService.verifyToken(param)
        } catch (e: Exception) {
            logger.error("verify token fail with exception e")
            false
        }
    }

    /**
     * Sets only the content type and body, not the HTTP status. If writing fails, the error is
     * logged and swallowed, and preHandle still returns false.
     */
    private fun responseInvalidToken(response: HttpServletResponse) {
        try {
            response.contentType = "application/json;charset=UTF-8"
            response.characterEncoding = "UTF-8"
            val resp = DataResponse<Any>(CommonResponseStatus.NOT_LOGIN)
            val jsonResp = Utils.objectMapper.writeValueAsString(resp)
            response.writer.print(jsonResp)
            response.writer.flush()
        } catch (e: Exception) {
            logger.error("responseInvalidToken fail with exception", e)
        }
    }

    /**
     * Same response shape as responseInvalidToken, but with INVALID_REQUEST as the status in the
     * body.
     */
    private fun responseInvalidRequest(response: HttpServletResponse) {
        try {
            response.contentType = "application/json;charset=UTF-8"
            response.characterEncoding = "UTF-8"
            val resp = DataResponse<Any>(CommonResponseStatus.INVALID_REQUEST)
            val jsonResp = Utils.objectMapper.writeValueAsString(resp)
            response.writer.print(jsonResp)
            response.writer.flush()
        } catch (e: Exception) {
            logger.error("responseInvalidRequest fail with exception", e)
        }
    }
}
