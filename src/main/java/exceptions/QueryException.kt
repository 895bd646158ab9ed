package exceptions

/** Thrown by TableQuery when a query's selection is set a second time. */
class QueryException : RuntimeException("The selection of this query is already set")
