package xdcl.text

/**
 * The kind prefix a reference target may open with: `template` or `extension`.
 */
enum class DocKindPrefix(val spelling: String) {
    Template("template"),
    Extension("extension")
}
