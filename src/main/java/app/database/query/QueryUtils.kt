package app.database.query

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * The app's SQLite helpers: queries built with TableQuery, and deletes whose where clause names its
 * values as {name} placeholders bound from pairs ("mid = {MID}" with "MID" to "m1" gives
 * mid = 'm1').
 */
object QueryUtils {

    /** A query of the whole table; narrow it with TableQuery.where, then read with queryCursor. */
    @JvmStatic
    fun query(database: SQLiteDatabase, table: String): TableQuery = DatabaseTableQuery(database, table)

    /** Deletes the rows matching the where clause; a blank clause deletes every row. */
    @JvmStatic
    fun delete(database: SQLiteDatabase, table: String, whereClause: String, vararg args: Pair<String, Any?>): Int {
        val where = applyArguments(whereClause, args.toMap())
        return database.delete(table, where.ifBlank { null }, null)
    }

    /** Inserts one row of column-value pairs; the new row id, or -1 on failure. */
    @JvmStatic
    fun insert(database: SQLiteDatabase, table: String, vararg values: Pair<String, Any?>): Long =
        database.insert(table, null, contentValuesOf(values))

    /** The where clause with each {name} replaced by its value as an SQL literal. */
    @JvmStatic
    fun applyArguments(whereClause: String, args: Map<String, Any?>): String =
        Regex("\\{([^{}]+)\\}").replace(whereClause) { match ->
            val name = match.groupValues[1]
            if (!args.containsKey(name)) throw IllegalStateException("Can't find a value for key $name")
            literal(args[name])
        }

    private fun literal(value: Any?): String = when (value) {
        null -> "null"
        is Boolean -> if (value) "1" else "0"
        is Number -> value.toString()
        else -> "'" + value.toString().replace("'", "''") + "'"
    }

    internal fun contentValuesOf(values: Array<out Pair<String, Any?>>): ContentValues {
        val content = ContentValues()
        for ((key, value) in values) {
            when (value) {
                null -> content.putNull(key)
                is Boolean -> content.put(key, value)
                is Byte -> content.put(key, value)
                is ByteArray -> content.put(key, value)
                is Double -> content.put(key, value)
                is Float -> content.put(key, value)
                is Int -> content.put(key, value)
                is Long -> content.put(key, value)
                is Short -> content.put(key, value)
                else -> content.put(key, value.toString())
            }
        }
        return content
    }

    /** TableQuery over one SQLiteDatabase. */
    private class DatabaseTableQuery(private val database: SQLiteDatabase, table: String) : TableQuery(table) {
        override fun performQuery(
            table: String,
            columns: Array<String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            having: String?,
            orderBy: String?,
            limit: String?,
        ): Cursor = database.query(
            table, columns, selection, selectionArgs?.map { it }?.toTypedArray(), null,
            having?.ifBlank { null }, orderBy?.ifBlank { null }, limit
        )
    }
}
