/*
 * Checks the SQL text helpers and the detection of duplicate keys. ORDER BY text is built from
 * OrderBy items, and WHERE conditions are joined with AND. A DuplicateKeyException counts only
 * when it is the cause of the cause of a DbActionExecutionException.
 */
package tech.solvaria.server.common.utils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.dao.DuplicateKeyException
import org.springframework.data.relational.core.conversion.DbAction
import org.springframework.data.relational.core.conversion.DbActionExecutionException

class SqlTest {

    @Test
    fun `builds ORDER BY and WHERE text`() {
        assertEquals("", buildOrderBySql(listOf()))
        // An empty list gives an empty string. Otherwise the clause starts with a space, a true
        // flag appends desc, and items are joined by " , ".
        assertEquals(" ORDER BY a desc , b", buildOrderBySql(listOf(OrderBy("a", true), OrderBy("b"))))
        val sql = "SELECT * FROM t WHERE"
        assertEquals(sql, concatWhereList(sql, listOf()))
        // Conditions follow after a space, joined by AND. An empty list returns the statement
        // unchanged.
        assertEquals("$sql x=1 AND y=2", concatWhereList(sql, listOf("x=1", "y=2")))
    }

    @Test
    fun `finds a duplicate key only in the cause chain of a DbActionExecutionException`() {
        // Any DbAction works here; it is only needed to build the exception.
        val action = DbAction.DeleteRoot(1L, String::class.java, null)
        val duplicate = DuplicateKeyException("duplicate")
        assertTrue(isUniqueKeyDuplicateException(DbActionExecutionException(action, RuntimeException(duplicate))))
        assertFalse(isUniqueKeyDuplicateException(DbActionExecutionException(action, RuntimeException("other"))))
        // The same nesting without a DbActionExecutionException at the top is not detected.
        assertFalse(isUniqueKeyDuplicateException(RuntimeException(duplicate)))
    }
}
