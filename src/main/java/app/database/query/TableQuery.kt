/*
 * Builds a table query step by step and runs it through a subclass's performQuery. Callers fill
 * the column, having and order lists, set the filter with where at most once and may set limit;
 * queryCursor then turns these into the argument list. The cursor exists only inside the block
 * passed to queryCursor.
 */
package app.database.query

import android.database.Cursor
import exceptions.QueryException

abstract class TableQuery(val tableName: String) {
    val columns = ArrayList<String>()
    val having = ArrayList<String>()
    val orderBy = ArrayList<String>()

    var selection: String? = null
    var selectionArgs: Array<out String>? = null
    var limit: String? = null

    var hasSelection = false
    var hasSelectionArgs = false

    /**
     * A second call throws QueryException, so a query carries only one filter. The filter text and
     * its arguments are stored together.
     */
    fun where(select: String, vararg  args: String) {
        if(hasSelection) throw QueryException()
        hasSelection = true
        hasSelectionArgs = true
        this.selection = select
        this.selectionArgs = args
    }

    fun orderByTimestampDesc() {
        orderBy.add("timestamp DESC")
    }

    abstract fun performQuery(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): Cursor

    /**
     * Each list is joined with ", ", so orderBy ["timestamp DESC", "name"] becomes "timestamp
     * DESC, name". The filter and its arguments are passed only after where has run. cur.use
     * closes the cursor after the block returns, even if the block throws.
     */
    inline fun queryCursor(block: Cursor.() -> Unit) {
        val sel = if(hasSelection) selection else null
        val selArgs = if(hasSelection && hasSelectionArgs) selectionArgs else null
        val cur = performQuery(
            tableName,
            columns.toTypedArray(),
            sel,
            selArgs,
            having.joinToString(),
            orderBy.joinToString(),
            limit
        )

        cur.use(block)
    }
}
