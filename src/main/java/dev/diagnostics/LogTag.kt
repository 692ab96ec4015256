package dev.diagnostics

/** Names where an event comes from; callers declare their own tags, usually as an enum. */
interface LogTag {
    /** Copied into [LogEvent.tag]. */
    val tag: String
}
