/*
 * Builds a DocTextMap over a two-line /// block and checks how doc-text offsets map back to source
 * offsets.
 */
package xdcl.text

import kotlin.test.Test
import kotlin.test.assertEquals

class DocTextMapTest {
    // Doc text "ab\ncde".
    private val source = "fun f() {}\n    /// ab\n    ///cde\nfun g() {}"
    private val map = DocTextMap.of(source, source.indexOf("///"))

    @Test
    fun sourceOffsetMapsDocTextBackIntoTheBlock() {
        assertEquals(source.indexOf("ab"), map.sourceOffset(0))
        assertEquals(source.indexOf("cde"), map.sourceOffset(3))
        assertEquals(source.indexOf("de"), map.sourceOffset(4))
    }

    @Test
    fun joiningNewlineAndPastEndStayOnTheirLine() {
        // Offset 2, the joining newline, maps to the end of ab, and 99 clamps to the end of cde.
        assertEquals(source.indexOf("ab") + 2, map.sourceOffset(2))
        assertEquals(source.indexOf("cde") + 3, map.sourceOffset(99))
        assertEquals(3, DocTextMap.of(source, 3).sourceOffset(5))
    }
}
