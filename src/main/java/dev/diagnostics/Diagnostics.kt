/*
 * Sends level-gated log calls to one installed sink kept in process-wide state. debug, warning and
 * error first check isEnabled, so their message and data lambdas run only when a sink is installed
 * and the level is at or above the minimum. emit then builds a LogEvent with call site and
 * timestamp and passes it to the sink. Before install or after uninstall, every call returns
 * without building anything.
 */
package dev.diagnostics

/**
 * Centralised debug logging. Messages are built only when the level is enabled.
 * When enabled, non-null [data] is converted to a string and passed as [LogEvent.data].
 */
object Diagnostics {
    private var sink: DiagnosticSink? = null
    /**
     * When false, unsafeThrowable arguments are dropped and only throwable reaches the event.
     */
    private var captureUnsafeThrowables: Boolean = false
    private var minimumLevel: LogLevel = LogLevel.DEBUG

    val isInstalled: Boolean
        get() = sink != null

    /**
     * Compares by enum order: with minimum WARNING, DEBUG is off while WARNING and ERROR are on.
     */
    fun isEnabled(level: LogLevel): Boolean =
        sink != null && level >= minimumLevel

    /**
     * Replaces any earlier sink; omitted arguments fall back to defaults instead of keeping prior
     * settings.
     */
    fun install(
        sink: DiagnosticSink,
        captureUnsafeThrowables: Boolean = false,
        minimumLevel: LogLevel = LogLevel.DEBUG,
    ) {
        this.sink = sink
        this.captureUnsafeThrowables = captureUnsafeThrowables
        this.minimumLevel = minimumLevel
    }

    /**
     * Restores install's defaults, leaving isEnabled false for every level.
     */
    fun uninstall() {
        sink = null
        captureUnsafeThrowables = false
        minimumLevel = LogLevel.DEBUG
    }

    inline fun debug(
        tag: LogTag,
        filterTag: String? = null,
        throwable: Throwable? = null,
        unsafeThrowable: Throwable? = null,
        noinline data: (() -> Any?)? = null,
        subject: String? = null,
        message: () -> String,
    ) {
        // Checked before message() so disabled calls build no strings.
        if (!isEnabled(LogLevel.DEBUG)) return
        // data is invoked once and stringified; an absent lambda or null result gives null data.
        emit(LogLevel.DEBUG, tag, message(), filterTag, throwable, unsafeThrowable, data?.invoke()?.toString(), subject)
    }

    inline fun warning(
        tag: LogTag,
        filterTag: String? = null,
        throwable: Throwable? = null,
        unsafeThrowable: Throwable? = null,
        noinline data: (() -> Any?)? = null,
        subject: String? = null,
        message: () -> String,
    ) {
        // Same gating as debug, against WARNING.
        if (!isEnabled(LogLevel.WARNING)) return
        emit(LogLevel.WARNING, tag, message(), filterTag, throwable, unsafeThrowable, data?.invoke()?.toString(), subject)
    }

    inline fun error(
        tag: LogTag,
        filterTag: String? = null,
        throwable: Throwable? = null,
        unsafeThrowable: Throwable? = null,
        noinline data: (() -> Any?)? = null,
        subject: String? = null,
        message: () -> String,
    ) {
        // Same gating as debug, against ERROR.
        if (!isEnabled(LogLevel.ERROR)) return
        emit(LogLevel.ERROR, tag, message(), filterTag, throwable, unsafeThrowable, data?.invoke()?.toString(), subject)
    }

    /**
     * PublishedApi lets the public inline functions call this internal method; a non-null
     * throwable wins, and unsafeThrowable is used only when throwable is null and capture is
     * enabled.
     */
    @PublishedApi
    @Suppress("LongParameterList")
    internal fun emit(
        level: LogLevel,
        tag: LogTag,
        message: String,
        filterTag: String?,
        throwable: Throwable?,
        unsafeThrowable: Throwable?,
        data: String?,
        subject: String? = null,
    ) {
        // Reads sink again and returns silently if it is null here.
        val target = sink ?: return
        target.emit(
            LogEvent(
                level = level,
                tag = tag.tag,
                message = message,
                filterTag = filterTag,
                callSite = captureCallSite(),
                throwable = throwable ?: if (captureUnsafeThrowables) unsafeThrowable else null,
                data = data,
                timestampEpochMillis = epochMillis(),
                subject = subject,
            ),
        )
    }
}
