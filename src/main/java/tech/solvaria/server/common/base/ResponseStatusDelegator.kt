/*
 * ResponseStatus that returns the values it was built with. success defaults to false.
 */
package tech.solvaria.server.common.base

class ResponseStatusDelegator(private val success: Boolean = false, private val code: Int, private val message: String) : ResponseStatus {
    override fun success() = success

    override fun code() = code

    override fun message() = message

}
