/*
 * Source of the success flag, code and message that DataResponse's constructors read.
 */
package tech.solvaria.server.common.base

interface ResponseStatus {
    fun success(): Boolean
    fun code(): Int
    fun message(): String
}
