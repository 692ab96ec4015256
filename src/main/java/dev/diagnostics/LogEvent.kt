package dev.diagnostics

/** Immutable diagnostic event. */
data class LogEvent(
    val level: LogLevel,
    val tag: String,
    val message: String,
    val filterTag: String?,
    val callSite: CallSite,
    val throwable: Throwable?,
    val data: String?,
    val timestampEpochMillis: Long,
    val subject: String? = null,
)
