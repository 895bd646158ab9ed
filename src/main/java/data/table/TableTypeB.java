/*
 * Adds nothing to BufferTable; gives another table kind its own type.
 */
package data.table;

public final class TableTypeB extends BufferTable {
}
