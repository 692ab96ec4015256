package dev.diagnostics

/** Delivers each [LogEvent] to all child sinks in order. */
class CompositeSink(
    private vararg val sinks: DiagnosticSink,
) : DiagnosticSink {
    /**
     * Sinks run in the order given, and an exception from one stops delivery to the sinks after
     * it.
     */
    override fun emit(event: LogEvent) {
        sinks.forEach { it.emit(event) }
    }
}
