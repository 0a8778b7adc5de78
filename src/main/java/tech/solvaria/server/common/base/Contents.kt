/*
 * Pairs a list of items with a separate total count that need not equal the list's size.
 */
package tech.solvaria.server.common.base

data class Contents<T> (
        var contents: List<T>,
        var total: Long
)
