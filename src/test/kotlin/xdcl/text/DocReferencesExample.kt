package xdcl.text

import java.io.File

/**
 * The README's example: prints `line:column name display` for every doc reference in the `///` blocks of the
 * source file named by the first argument.
 */
fun main(args: Array<String>) {
    val source = File(args[0]).readText()
    val sourceMap = SourceMap.build(source)
    var lineStart = 0
    while (lineStart < source.length) {
        var at = lineStart
        while (at < source.length && (source[at] == ' ' || source[at] == '\t')) at++
        if (source.startsWith("///", at)) {
            val map = DocTextMap.of(source, at)
            val doc = (0 until map.lineCount).joinToString("\n") {
                source.substring(map.lineStart(it), map.lineStart(it) + map.lineLength(it))
            }
            for (site in DocReferenceScanner.scan(doc)) {
                val location = sourceMap.resolve(map.sourceOffset(site.start))
                println("${location.line}:${location.column} ${site.name} ${site.displayIn(doc)}")
            }
            // The block's last line ends here; the walk resumes on the line after it.
            lineStart = map.sourceOffset(doc.length)
        }
        val newline = source.indexOf('\n', lineStart)
        lineStart = if (newline < 0) source.length else newline + 1
    }
}
