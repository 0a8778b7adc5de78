/*
 * Response envelope whose defaults describe an empty success. The secondary constructors copy a
 * ResponseStatus, and the second replaces its message. In both, data stays null.
 */
package tech.solvaria.server.common.base

data class DataResponse<T>(
        var success: Boolean = true,
        var code: Int = 0,
        var message: String = "",
        var data: T? = null
) {
    constructor(responseStatus: ResponseStatus): this(responseStatus.success(), responseStatus.code(), responseStatus.message())
    constructor(responseStatus: ResponseStatus, message: String): this(responseStatus.success(), responseStatus.code(), message)
}
