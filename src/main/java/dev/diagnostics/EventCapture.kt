package dev.diagnostics

import java.lang.invoke.MethodHandles

/**
 * The file's own class, so frames of this file's functions are skipped along with those of
 * Diagnostics.
 */
private val captureFile: Class<*> = MethodHandles.lookup().lookupClass()

private val kotlinDebugRow = Regex("""(\d+)#\d+(?:,\d+)?:(\d+)(?:,(\d+))?""")

/** Wall-clock time for [LogEvent.timestampEpochMillis]. */
internal fun epochMillis(): Long = System.currentTimeMillis()

/**
 * The [CallSite] of the code that made the log call: the first frame outside [Diagnostics] and
 * this file, or [CallSite.UNKNOWN] when there is none.
 */
internal fun captureCallSite(): CallSite {
    val frame = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk { frames ->
        frames.filter { it.declaringClass != Diagnostics::class.java && it.declaringClass != captureFile }
            .findFirst()
            .orElse(null)
    } ?: return CallSite.UNKNOWN
    return CallSite(
        className = frame.className,
        methodName = frame.methodName,
        fileName = frame.fileName,
        line = frame.lineNumber.takeIf { it >= 0 }?.let { sourceLine(frame.declaringClass, it) },
    )
}

/**
 * The log calls are inlined, so the frame's line lies past the end of the caller's file; the
 * KotlinDebug section of the caller's SMAP maps it back to the line of the call.
 */
private fun sourceLine(type: Class<*>, line: Int): Int {
    val bytes = type.classLoader?.getResourceAsStream(type.name.replace('.', '/') + ".class")
        ?.use { it.readBytes() } ?: return line
    // ISO-8859-1 maps every byte to one char, so class-file bytes always decode; without a
    // KotlinDebug section nothing matches and the line is kept.
    val section = String(bytes, Charsets.ISO_8859_1)
        .substringAfter("*S KotlinDebug", "")
        .substringAfter("*L")
        .substringBefore("*E")
    return kotlinDebugRow.findAll(section)
        .map { it.destructured }
        .firstOrNull { (_, start, size) -> line - start.toInt() in 0 until (size.toIntOrNull() ?: 1) }
        ?.component1()?.toInt() ?: line
}
