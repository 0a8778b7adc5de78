/*
 * Helpers for SQL built as text: an ORDER BY clause, WHERE conditions appended to a query, and a
 * check that separates unique-key violations from other save failures.
 */
package tech.solvaria.server.common.utils

import org.springframework.dao.DuplicateKeyException
import org.springframework.data.relational.core.conversion.DbActionExecutionException

/**
 * For [a desc, b] this returns " ORDER BY a desc , b". An empty list gives an empty string, so the
 * result can always be appended.
 */
fun buildOrderBySql(orderByList: List<OrderBy>): String {
  var orderSql = ""
  if (orderByList.isNotEmpty()) {
    orderSql += " ORDER BY"
    orderByList.size.let {
      for (i in 0.until(it)) {
        if (i != 0) {
          orderSql += " ,"
        }
        orderSql += if (orderByList[i].desc) {
          " ${orderByList[i].name} desc"
        } else {
          " ${orderByList[i].name}"
        }
      }
    }
  }
  return orderSql
}

/**
 * The sql argument must already end with WHERE. ["x=1","y=2"] appends " x=1 AND y=2", and an empty
 * list returns sql unchanged.
 */
fun concatWhereList(sql: String, whereList: List<String>): String {
  var resultSql = sql
  for (i in 0.until(whereList.size)) {
    resultSql += if (i == 0) {
      " ${whereList[i]}"
    } else {
      " AND ${whereList[i]}"
    }
  }
  return resultSql
}

/**
 * Only a DbActionExecutionException is inspected, and its whole cause chain is searched for a
 * DuplicateKeyException.
 */
fun isUniqueKeyDuplicateException(e: Exception): Boolean {
  if (e is DbActionExecutionException) {
    var cause = e.cause
    while (cause != null) {
      if (cause is DuplicateKeyException) {
        return true
      }
      cause = cause.cause
    }
  }
  return false
}
