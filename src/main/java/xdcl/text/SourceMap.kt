package xdcl.text

import java.util.Arrays.binarySearch

/**
 * Lazy line/column mapping for a source string.
 *
 * Converts between absolute character offsets and 1-based line / column
 * coordinates. The line-start table is built lazily on first use and is
 * memoized for subsequent calls.
 */
class SourceMap(private val source: String) {

    /** Number of UTF-16 code units in the indexed source. */
    val sourceLength: Int = source.length

    /** The original source string the map was built from. */
    val text: String
        get() = source

    /**
     * Lazily-computed line-start offset table. Concurrent first use is
     * benign: racing threads compute identical arrays.
     */
    @Volatile
    private var _lineStarts: IntArray? = null

    /** Returns the line-start offset table, building it on first call. */
    private fun lineStarts(): IntArray {
        val cached = _lineStarts
        if (cached != null) return cached
        val built = computeLineStarts(source)
        // Only a fully built array is published, so readers never see a partial table.
        _lineStarts = built
        return built
    }

    /**
     * Convert an absolute character offset [loc] into a 1-based
     * [SourceLocation]. Throws [IllegalArgumentException] when
     * `loc < 0` or `loc > sourceLength`.
     */
    fun resolve(loc: Int): SourceLocation {
        // loc equal to sourceLength is accepted, so an end-of-file position resolves to the last
        // line.
        require(loc in 0..sourceLength) {
            "loc $loc out of range [0, $sourceLength]"
        }
        val starts = lineStarts()
        val found = binarySearch(starts, loc)
        // A miss yields the insertion point encoded as -(point) - 1; the line is the one before it.
        val idx = if (found >= 0) found else -found - 2
        val line = idx + 1
        val column = loc - starts[idx] + 1
        return SourceLocation(line, column)
    }

    /**
     * Convert a 1-based [line] / [column] pair back into an absolute
     * character offset. Lines below 1 map to 0, lines past the end map
     * to [sourceLength], and the column is clamped to the line's extent.
     */
    fun offsetOf(line: Int, column: Int): Int {
        if (line < 1) return 0
        val starts = lineStarts()
        if (line > starts.size) return sourceLength
        val lineStart = starts[line - 1]
        val nextLineStart = if (line < starts.size) starts[line] else sourceLength
        // Columns below 1 act as 1, and large columns stop at the next line's start.
        return (lineStart + (column - 1).coerceAtLeast(0)).coerceAtMost(nextLineStart)
    }

    companion object {
        /**
         * Build a [SourceMap] from [source]. The line-start table is
         * computed lazily on first use.
         */
        fun build(source: String): SourceMap = SourceMap(source)

        /** Compute the line-start offset table for [source]. */
        private fun computeLineStarts(source: String): IntArray {
            // Single pass to count newlines.
            var lineCount = 1 // the first line always starts at offset 0
            // A trailing '\n' adds an empty last line that starts at sourceLength.
            for (i in source.indices) if (source[i] == '\n') lineCount++
            val starts = IntArray(lineCount)
            var idx = 1
            for (i in source.indices) {
                if (source[i] == '\n') {
                    // A line starts just after its '\n'; a preceding '\r' stays in the previous
                    // line.
                    starts[idx] = i + 1
                    idx++
                }
            }
            return starts
        }
    }
}
