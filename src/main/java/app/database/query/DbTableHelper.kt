package app.database.query

import android.database.sqlite.SQLiteDatabase

/** Table access of the local data store (time zones, homes, events). */
object DbTableHelper {

    /** A query of the whole table (see QueryUtils.query). */
    @JvmStatic
    fun tableQuery(database: SQLiteDatabase, table: String): TableQuery = QueryUtils.query(database, table)

    /** Inserts one row of column-value pairs; the new row id, or -1 on failure. */
    @JvmStatic
    fun insertRow(database: SQLiteDatabase, table: String, vararg values: Pair<String, Any?>): Long =
        QueryUtils.insert(database, table, *values)

    /** Deletes the rows matching the where clause ({name} placeholders bound from args); blank deletes all. */
    @JvmStatic
    fun deleteRows(database: SQLiteDatabase, table: String, whereClause: String, vararg args: Pair<String, Any?>): Int =
        QueryUtils.delete(database, table, whereClause, *args)
}
