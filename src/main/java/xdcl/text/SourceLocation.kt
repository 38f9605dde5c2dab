package xdcl.text

/** A 1-based [line] and [column] in a source string, as [SourceMap.resolve] gives it. */
data class SourceLocation(val line: Int, val column: Int)
