/*
 * Groups the uid, token and service passed to TokenService calls.
 */
package tech.solvaria.server.common.service.token

data class TokenParam(
    var uid: String,
    val token: String,
    val service: String
)
