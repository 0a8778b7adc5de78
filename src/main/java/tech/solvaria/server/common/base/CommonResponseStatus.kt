/*
 * Lists the shared response statuses, each delegating ResponseStatus to a fixed
 * ResponseStatusDelegator. DataResponse(status) can then copy its fields. Only SUCCESS reports
 * success.
 */
package tech.solvaria.server.common.base

enum class CommonResponseStatus(val value: Int, delegate: ResponseStatusDelegator) : ResponseStatus by delegate {
    SUCCESS(0, ResponseStatusDelegator(true, 0, "")),
    INTERNAL_ERROR(500, ResponseStatusDelegator(false, 500, "系统内部错误")),
    REQUEST_PARAM_ERROR(400, ResponseStatusDelegator(false, 400, "请求参数错误")),
    NOT_LOGIN(401, ResponseStatusDelegator(false, 401, "用户未登录")),
    INVALID_REQUEST(405, ResponseStatusDelegator(false, 405, "无效的请求"))
}
