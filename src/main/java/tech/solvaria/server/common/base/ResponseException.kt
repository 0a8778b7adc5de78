/*
 * Exception that carries the DataResponse BaseController returns for it. The code-and-message
 * constructors build a failed response, and the others take a prepared one.
 */
package tech.solvaria.server.common.base

class ResponseException: Exception {
    var response: DataResponse<*>? = null

    constructor(e: Exception, code: Int, message: String) : super(e) {
        response = DataResponse<Any>(false, code, message)
    }

    constructor(exceptionMsg: String, code: Int, message: String): super(exceptionMsg) {
        response = DataResponse<Any>(false, code, message)
    }

    constructor(e: Exception, response: DataResponse<*>) : super(e) {
        this.response = response
    }

    /**
     * The message becomes the cause's text, not this exception's own message.
     */
    constructor(exceptionMsg: String, response: DataResponse<*>) : this(Exception(exceptionMsg), response)
}
