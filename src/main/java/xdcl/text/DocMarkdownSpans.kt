package xdcl.text

/**
 * The markdown layout the doc-reference rules consume, as one shared primitive so every doc scanner sees the same
 * code regions.
 *
 * [walk] makes a single pass and carves the text into **opaque** regions — fenced code blocks (line-matched), blank
 * lines, line breaks, leading whitespace, backtick spans and inline links or images (`[text](dest)`) — and **prose**,
 * which is handed to [OnProse] character by character. Inline links are matched per paragraph so a link wrapped
 * across lines stays whole, and code is removed before links so an opener inside a span declines the match instead
 * of opening a real link against a far-later `]( )`. A `[` that closes but opens no `(dest)` is no link and stays
 * prose.
 */
object DocMarkdownSpans {

    /** A fenced-code delimiter run: the fence character and how many repeats opened it. */
    data class Fence(val char: Char, val length: Int)

    /** Called for each opaque range `[start, end)`. */
    fun interface OnOpaque {
        fun accept(start: Int, end: Int)
    }

    /**
     * Called for every prose character. [lineStart] tells whether only leading whitespace precedes it on its line,
     * and [precedingBackslashes] counts the unbroken `\` run immediately before it. Returns how many characters the
     * hook consumed: 1 or less resumes at the next character, more skips that many.
     */
    fun interface OnProse {
        fun accept(index: Int, end: Int, lineStart: Boolean, precedingBackslashes: Int): Int
    }

    /** Walks all of [text]; see the class doc for the routing. */
    fun walk(text: String, onOpaque: OnOpaque, onProse: OnProse) {
        val n = text.length
        var position = 0
        var fence: Fence? = null
        // A maximal run of prose lines is one paragraph, walked as a whole so an inline link whose text crosses a
        // newline still matches; a blank line or a fence ends it.
        var paraStart = -1
        var paraEnd = -1

        // Walks the pending paragraph and commits the newline that ended it.
        fun flushParagraph() {
            if (paraStart >= 0) {
                walkProse(text, paraStart, paraEnd, onOpaque, onProse)
                if (paraEnd < n) onOpaque.accept(paraEnd, paraEnd + 1)
                paraStart = -1
            }
        }

        while (position < n) {
            var lineEnd = position
            while (lineEnd < n && text[lineEnd] != '\n') lineEnd++
            val next = if (lineEnd < n) lineEnd + 1 else lineEnd
            val openFence = fence
            when {
                openFence != null -> {
                    // Inside a fenced block every line belongs to it — nothing inside opens, closes, or paragraphs.
                    onOpaque.accept(position, next)
                    if (closesFence(text, position, lineEnd, openFence)) fence = null
                    position = next
                }

                else -> {
                    val opener = fenceOpener(text, position, lineEnd)
                    when {
                        opener != null -> {
                            flushParagraph()
                            onOpaque.accept(position, next)
                            fence = opener
                            position = next
                        }

                        isBlank(text, position, lineEnd) -> {
                            // A blank line ends the paragraph and is opaque as a whole.
                            flushParagraph()
                            onOpaque.accept(position, next)
                            position = next
                        }

                        else -> {
                            if (paraStart < 0) paraStart = position
                            paraEnd = lineEnd
                            position = next
                        }
                    }
                }
            }
        }
        flushParagraph()
    }

    /**
     * Routes one paragraph `[from, end)`: backtick spans, line breaks, inline links and leading whitespace go to
     * [onOpaque], every other character to [onProse].
     */
    private fun walkProse(text: String, from: Int, end: Int, onOpaque: OnOpaque, onProse: OnProse) {
        var position = from
        var atLineStart = true
        var escapes = 0
        while (position < end) {
            val ch = text[position]
            if (ch == '`') {
                val spanEnd = spanEnd(text, position, end)
                onOpaque.accept(position, spanEnd)
                position = spanEnd
                atLineStart = false
                escapes = 0
            } else if (ch == '\n') {
                onOpaque.accept(position, position + 1)
                position++
                atLineStart = true
                escapes = 0
            } else {
                // An inline link or image is opaque as a whole. A `[` that closes but opens no parenthesized
                // destination still reaches [onProse].
                val linkEnd = when (ch) {
                    '!', '[' ->
                        inlineLinkEnd(text, position, end, escapes)

                    else -> -1
                }
                if (linkEnd > 0) {
                    onOpaque.accept(position, linkEnd)
                    position = linkEnd
                    atLineStart = false
                    escapes = 0
                } else if (atLineStart && ch.isWhitespace()) {
                    // Leading whitespace is a line's layout, not content: it is committed opaque and leaves the
                    // line-start status and the backslash count as they were.
                    onOpaque.accept(position, position + 1)
                    position++
                } else {
                    val consumed = onProse.accept(position, end, atLineStart, escapes)
                    escapes = if (ch == '\\') escapes + 1 else 0
                    atLineStart = false
                    position += if (consumed > 1) consumed else 1
                }
            }
        }
    }

    /**
     * Returns the exclusive end of the inline link or image opening at [position], or -1 when there is none.
     */
    internal fun inlineLinkEnd(text: String, position: Int, end: Int, precedingBackslashes: Int): Int {
        var at = position
        if (text[at] == '!') at++
        if (at >= end || text[at] != '[') return -1
        // An escaped `[` opens no link; a backslash before a `!` does not reach the `[` after it.
        if (at == position && precedingBackslashes % 2 != 0) return -1
        val labelClose = labelClose(text, at, end)
        if (labelClose < 0 || labelClose + 1 >= end || text[labelClose + 1] != '(') return -1
        return destinationEnd(text, labelClose + 1, end)
    }

    /**
     * [open] is a `[`; returns the index of its matching `]`, or -1. Nested brackets count, and backslash escapes
     * and backtick spans are passed over.
     */
    internal fun labelClose(text: String, open: Int, end: Int): Int {
        var at = open + 1
        var depth = 1
        while (at < end) {
            when (text[at]) {
                '[' -> {
                    depth++
                    at++
                }

                ']' -> {
                    if (--depth == 0) return at
                    at++
                }

                // An escape pair and a backtick span pass over verbatim: the span because `]` inside it is code
                // text.
                '\\' -> at += 2
                '`' -> at = spanEnd(text, at, end)
                else -> at++
            }
        }
        return -1
    }

    private fun destinationEnd(text: String, open: Int, end: Int): Int {
        var at = open + 1
        var depth = 1
        // `<dest with spaces>` holds its parens inside the brackets; only the `>` closes them, so the depth count
        // starts after the group or one unmatched `(` in the dest would swallow the real destination's closer.
        if (at < end && text[at] == '<') {
            at++
            while (at < end && text[at] != '>' && text[at] != '\n') {
                at += if (text[at] == '\\') 2 else 1
            }
            if (at >= end || text[at] != '>') return -1
            at++
        }
        while (at < end && text[at] != '\n') {
            when (text[at]) {
                '(' -> {
                    depth++
                    at++
                }

                ')' -> {
                    depth--
                    at++
                    if (depth == 0) return at
                }

                '\\' -> at += 2
                else -> at++
            }
        }
        return -1
    }

    /**
     * [at] holds a backtick; a closing run of the same length ends the span, otherwise only the opening run's backticks
     * belong to it.
     */
    internal fun spanEnd(text: String, at: Int, end: Int): Int {
        val run = runLength(text, at, end, '`')
        val close = closingRun(text, at + run, end, run)
        return if (close >= 0) close + run else at + run
    }

    private fun runLength(text: String, from: Int, end: Int, ch: Char): Int {
        var at = from
        while (at < end && text[at] == ch) at++
        return at - from
    }

    private fun closingRun(text: String, from: Int, end: Int, length: Int): Int {
        var at = from
        while (at < end) {
            if (text[at] == '`') {
                val run = runLength(text, at, end, '`')
                if (run == length) return at
                at += run
            } else at++
        }
        return -1
    }

    /** The line opens a fenced block when its first non-blank run is a backtick or tilde run of 3-plus. */
    private fun fenceOpener(text: String, from: Int, end: Int): Fence? {
        var at = from
        while (at < end && text[at].isWhitespace()) at++
        if (at >= end) return null
        val ch = text[at]
        if (ch != '`' && ch != '~') return null
        val run = runLength(text, at, end, ch)
        if (run < 3) return null
        // A backtick fence's info string can contain no backtick — otherwise the line is inline-code prose.
        if (ch == '`') {
            for (index in (at + run) until end) {
                if (text[index] == '`') return null
            }
        }
        return Fence(ch, run)
    }

    /** The line closes [fence] when its trimmed text is a run of the same character at least as long as the opener. */
    private fun closesFence(text: String, from: Int, end: Int, fence: Fence): Boolean {
        var lo = from
        while (lo < end && text[lo].isWhitespace()) lo++
        var hi = end
        while (hi > lo && text[hi - 1].isWhitespace()) hi--
        if (hi - lo < fence.length) return false
        for (index in lo until hi) {
            if (text[index] != fence.char) return false
        }
        return true
    }

    private fun isBlank(text: String, from: Int, end: Int): Boolean {
        for (index in from until end) {
            if (!text[index].isWhitespace()) return false
        }
        return true
    }
}
