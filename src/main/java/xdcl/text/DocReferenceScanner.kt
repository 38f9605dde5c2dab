package xdcl.text

/**
 * The shared doc-reference grammar.
 *
 * A reference is `[target]` or a display-labelled `[display][target]`. The target is an optional `kind:` prefix
 * followed by `.`-separated identifier segments, the last optionally the bracket shape `[]` or `[:]`. Inline links
 * and images open no reference.
 */
object DocReferenceScanner {
    const val LIST_SHAPE = "[]"
    const val MAP_SHAPE = "[:]"

    /** The bracket shapes; one is only valid as the whole final segment. */
    private val SHAPES = listOf(LIST_SHAPE, MAP_SHAPE)

    /** Every non-empty prefix of each shape, the full shape included, without duplicates. */
    val PARTIAL_SHAPES = SHAPES.flatMap { shape -> (1..shape.length).map { shape.take(it) } }.distinct()

    /**
     * One match and how much source it covers. [consumed] is the matched span's length: `1` declines the position
     * (the walk resumes one character in); anything else — including a span on no reference, like a `!`-image —
     * resumes past every character, so no `[` strands inside a consumed span to open a later phantom match.
     */
    class Match(val site: DocReferenceSite?, val consumed: Int)

    /**
     * Matches a reference opening at [at], or the span covered when one does not qualify. Only an unescaped `[`
     * opens a match, and a clause right after `!` is an image that spans no reference.
     */
    fun matchAt(text: String, at: Int, end: Int, precedingBackslashes: Int): Match {
        if (text[at] != '[' || precedingBackslashes % 2 != 0) return NO_MATCH
        val form = formAt(text, at, end) ?: return NO_MATCH
        // An image is not a reference: span and resume all of it, else the brackets inside it would come back as
        // references.
        if (at > 0 && text[at - 1] == '!') return Match(null, form.end - at)
        val name = parseName(text, form.targetStart, form.targetEnd) ?: return NO_MATCH
        val site = DocReferenceSite(
            start = at,
            end = form.end,
            targetStart = form.targetStart,
            targetEnd = form.targetEnd,
            displayStart = form.displayStart,
            displayEnd = form.displayEnd,
            kindPrefix = name.kindPrefix,
            segments = name.segments,
        )
        return Match(site, form.end - at)
    }

    /** Every well-formed reference site in [text], in document order. */
    fun scan(text: String): List<DocReferenceSite> {
        if (text.indexOf('[') < 0) return emptyList()
        val sites = ArrayList<DocReferenceSite>()
        DocMarkdownSpans.walk(text,
            onOpaque = { _, _ -> },
            onProse = { index, end, _, escapes ->
                val match = matchAt(text, index, end, escapes)
                val site = match.site
                if (site != null) sites.add(site)
                match.consumed
            })
        return sites
    }

    private class Form(val end: Int, val targetStart: Int, val targetEnd: Int, val displayStart: Int, val displayEnd: Int)

    /**
     * The reference form opening at [open] — `[target]` or `[display][target]` — or null when a bracket does not
     * close before [end].
     */
    private fun formAt(text: String, open: Int, end: Int): Form? {
        val close = DocMarkdownSpans.labelClose(text, open, end)
        if (close < 0) return null
        return if (close + 1 < end && text[close + 1] == '[') {
            val section = DocMarkdownSpans.labelClose(text, close + 1, end)
            if (section < 0) null else Form(section + 1, close + 2, section, open + 1, close)
        } else Form(close + 1, open + 1, close, open + 1, close)
    }

    private class ParsedName(val kindPrefix: DocKindPrefix?, val segments: List<DocSegment>)

    /**
     * The structured target in `[from, to)`, or null when it is not an optional `kind:` prefix followed by
     * `.`-separated identifiers, the last optionally a bracket shape.
     */
    private fun parseName(text: String, from: Int, to: Int): ParsedName? {
        if (from >= to) return null
        var pos = from
        val kind = DocKindPrefix.entries.firstOrNull {
            pos + it.spelling.length < to && text[pos + it.spelling.length] == ':' &&
                text.regionMatches(pos, it.spelling, 0, it.spelling.length, ignoreCase = false)
        }
        if (kind != null) pos += kind.spelling.length + 1
        val segments = ArrayList<DocSegment>(2)
        while (true) {
            val shape = shapeAt(text, pos, to)
            if (shape != null) {
                segments.add(DocSegment(segments.size, shape, pos, pos + shape.length))
                return if (pos + shape.length == to) ParsedName(kind, segments) else null
            }
            val start = pos
            if (pos >= to || !isIdentStart(text[pos])) return null
            pos++
            while (pos < to && isIdentCont(text[pos])) pos++
            segments.add(DocSegment(segments.size, text.substring(start, pos), start, pos))
            if (pos >= to) return ParsedName(kind, segments)
            if (text[pos] != '.') return null
            pos++
        }
    }

    /** The shape token starting at [i] and ending by [to], or null. */
    private fun shapeAt(text: String, i: Int, to: Int): String? {
        for (shape in SHAPES) if (to - i >= shape.length && text.regionMatches(i, shape, 0, shape.length, false)) {
            return shape
        }
        return null
    }

    /** Whether [c] may open an identifier — `[A-Za-z_]`. */
    fun isIdentStart(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z' || c == '_'
    fun isIdentCont(c: Char): Boolean = isIdentStart(c) || c in '0'..'9'

    /**
     * Whether [s] could still grow into a segment: empty, or an identifier start followed by identifier continues.
     */
    fun isPartialSegment(s: String): Boolean =
        s.isEmpty() || (isIdentStart(s[0]) && s.all(::isIdentCont))

    private val NO_MATCH = Match(null, 1)
}
