/*
 * Operations on tokens kept per uid and service; TokenInterceptor uses the service and token
 * checks.
 */
package tech.solvaria.server.common.service.token

interface TokenService {

    /**
     * @return new token
     */
    fun updateToken(uid: String, service: String): String

    fun deleteToken(param: TokenParam)

    fun deleteTokenForUidService(uid: String, service: String)

    fun verifyToken(param: TokenParam): Boolean

    fun isValidService(service: String?): Boolean

}
