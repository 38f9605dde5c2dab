/*
 * Exercises DocReferenceScanner.scan and matchAt: the fields of each reference form, the name
 * grammar, and the places where a bracket opens nothing, namely escapes, inline links and images,
 * code spans and fences.
 */
package xdcl.text

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DocReferenceScannerTest {
    private fun names(text: String) = DocReferenceScanner.scan(text).map { it.name }

    @Test
    fun scanFindsEachReferenceForm() {
        val text = "See [Foo], [a.b.C], [the bar][template:Bar.baz] and [extension:X]."
        // scan returns the sites in text order, which the destructuring relies on.
        val (plain, dotted, twoPart, prefixed) = DocReferenceScanner.scan(text)

        assertEquals(listOf("Foo", 4, 9, false), listOf(plain.name, plain.start, plain.end, plain.isTwoPart))
        assertEquals("Foo", plain.displayIn(text))
        assertEquals(listOf("a", "b", "C"), dotted.segments.map { it.text })
        assertEquals("a.b.C", dotted.path)
        assertEquals("template:Bar.baz", twoPart.name)
        assertEquals("Bar.baz", twoPart.path)
        assertEquals(DocKindPrefix.Template, twoPart.kindPrefix)
        assertTrue(twoPart.isTwoPart)
        assertEquals("the bar", twoPart.displayIn(text))
        // A labelled site runs from the label's opening bracket to just past the target's closing
        // bracket; targetStart and targetEnd cover the target text alone.
        assertEquals(text.indexOf("[the"), twoPart.start)
        assertEquals(text.indexOf(" and"), twoPart.end)
        assertEquals("template:Bar.baz", text.substring(twoPart.targetStart, twoPart.targetEnd))
        assertEquals(listOf("extension:X", "X"), listOf(prefixed.name, prefixed.path))

        // Called at the bracket at offset 4, matchAt consumes the five characters of [Foo] and
        // yields the same site scan found.
        val match = DocReferenceScanner.matchAt(text, 4, text.length, 0)
        assertEquals(5, match.consumed)
        assertEquals(plain, match.site)
    }

    @Test
    fun grammarAcceptsShapesOnlyAsTheWholeLastSegment() {
        assertEquals(listOf("Foo.[]", "[:]", "template:List.[]"), names("[Foo.[]] [[:]] [template:List.[]]"))
        // Declined, in order: a trailing dot, a digit start, a shape glued to a name, a shape
        // before another segment, an empty path after a prefix, a capitalised prefix, and empty
        // brackets.
        for (declined in listOf("[Foo.]", "[1a]", "[Foo[]]", "[Foo.[].x]", "[template:]", "[Template:Foo]", "[]")) {
            assertEquals(emptyList(), names(declined), declined)
        }
    }

    @Test
    fun escapedBracketOpensNone() {
        // One backslash escapes A, two cancel each other so B opens, and three escape C again.
        assertEquals(listOf("B", "D"), names("\\[A] \\\\[B] \\\\\\[C] [D]"))
        assertNull(DocReferenceScanner.matchAt("\\[A]", 1, 4, 1).site)
    }

    @Test
    fun inlineLinksAndImagesOpenNone() {
        val text = "[text](dest [In]) ![alt [Img]](p) [wrapped\nlink [W]](u) ![x][Pic] [Real]"
        assertEquals(listOf("Real"), names(text))
    }

    @Test
    fun codeSpansAndFencesOpenNone() {
        // The ``` inside the ~~~ fence leaves it open until the longer ~~~~ closes it, and a
        // backtick in the last info string opens no fence.
        val text = "``a ` [InSpan] b`` [After]\n```kotlin\n[InFence]\n```\n~~~\n[InTilde]\n```\n~~~~\n[AfterTilde]\n" +
            "```x`y [Prose]"
        assertEquals(listOf("After", "AfterTilde", "Prose"), names(text))
    }

    @Test
    fun partialTextCanStillGrowIntoASegmentOrShape() {
        assertTrue(DocReferenceScanner.isPartialSegment(""))
        assertTrue(DocReferenceScanner.isPartialSegment("_a1"))
        assertFalse(DocReferenceScanner.isPartialSegment("1a"))
        assertFalse(DocReferenceScanner.isPartialSegment("a-"))
        assertTrue(DocReferenceScanner.isIdentStart('Z'))
        assertFalse(DocReferenceScanner.isIdentStart('9'))
        assertTrue(DocReferenceScanner.isIdentCont('9'))
        assertEquals(listOf("[", "[]", "[:", "[:]"), DocReferenceScanner.PARTIAL_SHAPES)
    }
}
