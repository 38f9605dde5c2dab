package xdcl.text

/**
 * A single dot-separated segment inside a documentation reference. [index] is its
 * position within the dotted path; [start]/[end] are its offsets.
 */
data class DocSegment(
    val index: Int,
    val text: String,
    val start: Int,
    val end: Int,
)
