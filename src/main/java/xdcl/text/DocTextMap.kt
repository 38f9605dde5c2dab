package xdcl.text

/**
 * Maps doc-text offsets to source offsets.
 *
 * For a `///` block, the `///` marker and at most one leading space are stripped
 * from each line, and the stripped lines are joined with `\n`. This map records,
 * per emitted line, the source offset where that line's content begins and the
 * line's length; `sourceOffset` is then a table walk.
 *
 * Build with [of], starting at a block's first `///` so offset 0 of the doc text
 * corresponds to the first line's content.
 */
class DocTextMap private constructor(
    private val lineStarts: IntArray,
    private val lineLengths: IntArray,
    private val runStart: Int,
) {
    internal val lineCount: Int get() = lineStarts.size
    internal fun lineStart(line: Int): Int = lineStarts[line]
    internal fun lineLength(line: Int): Int = lineLengths[line]

    /** Source offset for an offset in the reconstructed doc text. */
    fun sourceOffset(textOffset: Int): Int {
        // No `///` at the start offset: every doc-text offset maps to that start.
        if (lineStarts.isEmpty()) return runStart

        var pos = 0
        for (line in lineStarts.indices) {
            val len = lineLengths[line]
            // An offset equal to pos + len, the joining newline, maps to the end of this line, not
            // the next line's start.
            if (textOffset <= pos + len) {
                val within = if (textOffset < pos) 0 else textOffset - pos
                return lineStarts[line] + within
            }
            // The extra 1 skips the `\n` joining lines; with line lengths 2 and 3, text offset 3
            // maps to the second line's content start.
            pos += len + 1
        }
        // Offsets past the doc text clamp to the end of the last line.
        val last = lineStarts.lastIndex
        return lineStarts[last] + lineLengths[last]
    }

    companion object {
        /**
         * Build the map for a run of contiguous `///` doc lines, starting at
         * [start].
         */
        fun of(source: String, start: Int): DocTextMap {
            val len = source.length
            val starts = ArrayList<Int>(4)
            val lengths = ArrayList<Int>(4)
            var i = start

            while (i + 2 < len && source[i] == '/' && source[i + 1] == '/' && source[i + 2] == '/') {
                i += 3
                if (i < len && source[i] == ' ') i++

                val contentStart = i
                while (i < len && source[i] != '\n') i++
                starts.add(contentStart)
                lengths.add(i - contentStart)
                if (i < len && source[i] == '\n') i++

                // Continue only if the next line is also a `///` line.
                var look = i
                // Indentation before the next `///` is skipped, so it is not counted in that
                // line's content.
                while (look < len && (source[look] == ' ' || source[look] == '\t')) look++
                if (look + 2 < len && source[look] == '/' && source[look + 1] == '/' && source[look + 2] == '/') {
                    i = look
                } else {
                    break
                }
            }

            return DocTextMap(starts.toIntArray(), lengths.toIntArray(), start)
        }
    }
}
