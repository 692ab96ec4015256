/*
 * Holds the origin of a diagnostic call, with each field optional.
 */
package dev.diagnostics

/** Call-site metadata captured by [Diagnostics]. */
data class CallSite(
    val className: String?,
    val methodName: String?,
    val fileName: String?,
    val line: Int?,
) {
    companion object {
        /**
         * Shared value with every field null.
         */
        val UNKNOWN = CallSite(className = null, methodName = null, fileName = null, line = null)
    }
}
