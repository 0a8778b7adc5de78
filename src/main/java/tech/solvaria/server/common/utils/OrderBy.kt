/*
 * Mutable sort specification: a field name and a direction, ascending unless desc is true.
 */
package tech.solvaria.server.common.utils

data class OrderBy(var name: String, var desc: Boolean = false)
