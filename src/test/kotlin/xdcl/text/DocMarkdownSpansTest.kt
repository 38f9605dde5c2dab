/*
 * Checks that DocMarkdownSpans.walk sends code spans, links, newlines, indentation and fence lines
 * to onOpaque and the rest to onProse, marking each line's first prose character.
 */
package xdcl.text

import kotlin.test.Test
import kotlin.test.assertEquals

class DocMarkdownSpansTest {
    @Test
    fun walkSplitsOpaqueRegionsFromProse() {
        val text = "a `b` [l](u)\n  c\n\n```\n[d]\n```\ne"
        val opaque = ArrayList<String>()
        val prose = StringBuilder()
        val lineStarts = StringBuilder()
        DocMarkdownSpans.walk(text,
            onOpaque = { start, end -> opaque.add(text.substring(start, end)) },
            onProse = { index, _, lineStart, _ ->
                prose.append(text[index])
                if (lineStart) lineStarts.append(text[index])
                1
            })

        assertEquals(listOf("`b`", "[l](u)", "\n", " ", " ", "\n", "\n", "```\n", "[d]\n", "```\n"), opaque)
        assertEquals("a  ce", prose.toString())
        // The c counts as a line start even though indentation comes before it.
        assertEquals("ace", lineStarts.toString())
    }
}
