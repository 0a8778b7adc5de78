/*
 * Base class whose @ExceptionHandler methods turn controller exceptions into a DataResponse body
 * for every controller that extends it. Spring sends validation failures to the first handler,
 * ResponseException to the second and anything else to the catch-all, and each one logs the
 * request URI and the exception first.
 */
package tech.solvaria.server.common.base

import javax.servlet.http.HttpServletRequest
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.MethodArgumentNotValidException
import org.springframework.web.bind.annotation.ExceptionHandler
import tech.solvaria.server.common.utils.LoggerDelegate

open class BaseController {
    private val logger by LoggerDelegate()

    @ExceptionHandler(MethodArgumentNotValidException::class)
    fun handleMethodArgumentValidateException(
        request: HttpServletRequest,
        ex: MethodArgumentNotValidException
    ): ResponseEntity<DataResponse<*>> {
        logger.error("${request.requestURI} controller validate argument fail: ", ex)
        // Only the first field error is used. It is null when validation failed on object-level
        // rules alone.
        val fieldError = ex.bindingResult.fieldError
        val response: DataResponse<*> = if (fieldError != null) {
            val msg: String? = fieldError.defaultMessage
            if (msg != null) {
                DataResponse<Any>(false, CommonResponseStatus.REQUEST_PARAM_ERROR.code(), msg)
            } else {
                // Without a default message, the text names the failing field instead.
                DataResponse(
                    false,
                    CommonResponseStatus.REQUEST_PARAM_ERROR.code(),
                    "参数${fieldError.field}错误: "
                )
            }
        } else {
            DataResponse<Any>(CommonResponseStatus.REQUEST_PARAM_ERROR)
        }
        // Errors are still sent with HTTP 200, so clients must read success and code in the body.
        return ResponseEntity(response, HttpStatus.OK)
    }

    @ExceptionHandler(ResponseException::class)
    fun handleResponseException(request: HttpServletRequest, ex: ResponseException): ResponseEntity<DataResponse<*>> {
        logger.error("${request.requestURI} controller exception: ", ex)
        return ResponseEntity(ex.response, HttpStatus.OK)
    }

    /**
     * No exception type is listed, so Spring takes it from the parameter and this handles every
     * Exception the other handlers don't.
     */
    @ExceptionHandler
    fun handle(request: HttpServletRequest, ex: Exception?): ResponseEntity<DataResponse<*>> {
        logger.error("${request.requestURI} controller exception: ", ex)
        return ResponseEntity(DataResponse<Any>(CommonResponseStatus.INTERNAL_ERROR), HttpStatus.OK)
    }
}
