package xdcl.text

/**
 * A dotted path subject to lookup in the current document. It carries both
 * whole-token and target-segment coordinates.
 *
 * A single-token site has [isTwoPart] `false`; `displayStart/displayEnd` equal
 * `targetStart/targetEnd`. A two-part site splits them apart.
 */
data class DocReferenceSite(
    /** Whole-token start offset. */
    val start: Int,
    /** Whole-token end offset. */
    val end: Int,
    /** Target-span start offset. */
    val targetStart: Int,
    /** Target-span end offset. */
    val targetEnd: Int,
    /** Display-spelling start offset; equals [targetStart] for single-token sites. */
    val displayStart: Int,
    /** Display-spelling end offset; equals [targetEnd] for single-token sites. */
    val displayEnd: Int,
    /** Typed kind prefix from the token head. Null when absent. */
    val kindPrefix: DocKindPrefix?,
    /** Dot-separated path segments found inside the target span. */
    val segments: List<DocSegment>,
) {
    /** True when the display spelling starts somewhere other than the target. */
    val isTwoPart: Boolean get() = displayStart != targetStart

    /** The path to resolve: the segment texts joined with `.`, without prefix. */
    val path: String get() = segments.joinToString(".") { it.text }

    /** The spelled token name, including the kind prefix when present. */
    val name: String get() = if (kindPrefix == null) path else "${kindPrefix.spelling}:$path"

    /** Display text inside [text], or the path for single-part sites. */
    fun displayIn(text: String): String =
        if (isTwoPart) text.substring(displayStart, displayEnd) else path
}
