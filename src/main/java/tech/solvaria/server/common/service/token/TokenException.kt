/*
 * Exception for token operations, built from nothing, a reason or a cause.
 */
package tech.solvaria.server.common.service.token

class TokenException : Exception {
    constructor() : super()
    constructor(reason: String?) : super(reason)
    constructor(e: Exception?) : super(e)
}
