/*
 * Checks SourceMap's 1-based line and column lookup in both directions, including \r\n input,
 * range errors and clamping.
 */
package xdcl.text

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SourceMapTest {
    @Test
    fun resolveAndOffsetOfRoundTrip() {
        val map = SourceMap.build("ab\ncd")
        assertEquals(SourceLocation(1, 1), map.resolve(0))
        assertEquals(SourceLocation(2, 2), map.resolve(4))
        assertEquals(4, map.offsetOf(2, 2))
    }

    @Test
    fun resolveEdgesAndCarriageReturns() {
        val map = SourceMap.build("a\r\nb\n")
        assertEquals(SourceLocation(1, 2), map.resolve(1))
        assertEquals(SourceLocation(2, 1), map.resolve(3))
        assertEquals(SourceLocation(3, 1), map.resolve(5))
        assertFailsWith<IllegalArgumentException> { map.resolve(-1) }
        assertFailsWith<IllegalArgumentException> { map.resolve(6) }
    }

    @Test
    fun offsetOfClamps() {
        val map = SourceMap.build("ab\ncd")
        assertEquals(0, map.offsetOf(0, 5))
        assertEquals(5, map.offsetOf(9, 1))
        assertEquals(3, map.offsetOf(1, 99))
        assertEquals(3, map.offsetOf(2, 0))
    }
}
