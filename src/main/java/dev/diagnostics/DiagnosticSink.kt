package dev.diagnostics

/** Receives diagnostic [LogEvent] values captured by [Diagnostics]. */
fun interface DiagnosticSink {
    /**
     * Receives only events that passed the installed minimum level.
     */
    fun emit(event: LogEvent)
}
