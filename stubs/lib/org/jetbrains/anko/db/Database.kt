/*
 * Small working replacement for Anko's SQLite helpers (org.jetbrains.anko.db, Database.kt),
 * written from the app's calls: insert, update, delete and select (whereSimple, orderBy, limit, exec)
 * over android.database.sqlite, values always bound as parameters, createTable with its column types,
 * and ManagedSQLiteOpenHelper.use.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import java.util.concurrent.atomic.AtomicInteger

/** Inserts one row; returns its row id, or -1 on failure. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
    UpdateQueryBuilder(this, tableName, values)

/**
 * Deletes the rows matching whereClause, in which {name} stands for the value named in args.
 * Returns the number of rows deleted.
 */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    if (whereClause.isEmpty()) return delete(tableName, null, null)
    val (sql, values) = bindNamedArguments(whereClause, args)
    val statement = compileStatement("DELETE FROM $tableName WHERE $sql")
    return statement.use { it.bindAll(values); it.executeUpdateDelete() }
}

/** A column type, with the modifiers added to it by plus (TEXT + PRIMARY_KEY). */
class SqlType(val name: String) {
    operator fun plus(modifier: SqlTypeModifier): SqlType = SqlType("$name ${modifier.modifier}")
}

class SqlTypeModifier(val modifier: String)

@JvmField val TEXT = SqlType("TEXT")
@JvmField val INTEGER = SqlType("INTEGER")
@JvmField val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
@JvmField val NOT_NULL = SqlTypeModifier("NOT NULL")

/** Creates tableName with the named columns, each with its type. */
fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val escapedName = tableName.replace("`", "``")
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS" else ""
    execSQL(columns.joinToString(", ", "CREATE TABLE $ifNotExistsText `$escapedName`(", ");") { (col, type) -> "$col ${type.name}" })
}

/** Turns each {name} into ? and lists the named values in that order. */
internal fun bindNamedArguments(whereClause: String, args: Array<out Pair<String, Any>>): Pair<String, List<Any?>> {
    val named = args.toMap()
    val values = ArrayList<Any?>()
    val sql = Regex("\\{([^}]+)\\}").replace(whereClause) { match ->
        val name = match.groupValues[1]
        require(named.containsKey(name)) { "No value for {$name} in: $whereClause" }
        values.add(named[name])
        "?"
    }
    return sql to values
}

internal fun SQLiteStatement.bindAll(values: List<Any?>) {
    values.forEachIndexed { index, value ->
        val position = index + 1
        when (value) {
            null -> bindNull(position)
            is Boolean -> bindLong(position, if (value) 1 else 0)
            is Byte, is Short, is Int, is Long -> bindLong(position, (value as Number).toLong())
            is Float, is Double -> bindDouble(position, (value as Number).toDouble())
            is ByteArray -> bindBlob(position, value)
            else -> bindString(position, value.toString())
        }
    }
}

internal fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val values = ContentValues()
    for ((key, value) in this) {
        when (value) {
            null -> values.putNull(key)
            is Boolean -> values.put(key, value)
            is Byte -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            is Double -> values.put(key, value)
            is Float -> values.put(key, value)
            is Int -> values.put(key, value)
            is Long -> values.put(key, value)
            is Short -> values.put(key, value)
            is String -> values.put(key, value)
            else -> throw IllegalArgumentException("Non-supported value type: ${value.javaClass.name}")
        }
    }
    return values
}

/** A query on one table; each call adds to it and exec runs it. */
class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private val orderBy = ArrayList<String>()
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    private var limit: String? = null

    /** The where clause with ? placeholders and their values in order. */
    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        check(selection == null) { "Query selection was already applied." }
        selection = select
        selectionArgs = arrayOf(*args)
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy.add(if (direction == SqlOrderDirection.DESC) "$value DESC" else value)
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count.toString()
        return this
    }

    fun limit(offset: Int, count: Int): SelectQueryBuilder {
        limit = "$offset, $count"
        return this
    }

    /** Runs the query and hands the cursor to f; the cursor is closed afterwards. */
    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(
            tableName, null, selection, selectionArgs, null, null,
            if (orderBy.isEmpty()) null else orderBy.joinToString(", "),
            limit
        )
        return cursor.use { it.f() }
    }
}

enum class SqlOrderDirection { ASC, DESC }

/** An update of the given values in one table; exec returns the number of rows changed. */
class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    fun whereSimple(select: String, vararg args: String): UpdateQueryBuilder {
        check(selection == null) { "Query selection was already applied." }
        selection = select
        selectionArgs = arrayOf(*args)
        return this
    }

    fun exec(): Int = db.update(tableName, values.toContentValues(), selection, selectionArgs)
}

/**
 * An SQLiteOpenHelper whose database stays open while any use block runs, and is closed when the
 * last one ends.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    constructor(ctx: Context, name: String?, version: Int) : this(ctx, name, null, version)

    private val counter = AtomicInteger()
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        if (counter.incrementAndGet() == 1 || db == null) {
            db = writableDatabase
        }
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        if (counter.decrementAndGet() == 0) {
            db?.close()
        }
    }
}
