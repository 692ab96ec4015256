/*
 * Tests drive the Diagnostics facade through a recording sink that appends each delivered LogEvent
 * to events. They check level filtering, lazy building of message and data, replacement by
 * reinstall, opt-in capture of unsafe throwables, call-site line mapping and CompositeSink
 * fan-out. Installation state lives in Diagnostics, not in the test instance, so each test
 * installs its own sink and the AfterTest hook uninstalls it.
 */
package dev.diagnostics

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DiagnosticsTest {
    private enum class Tags(override val tag: String) : LogTag { NET("net") }

    private val events = mutableListOf<LogEvent>()
    private val recorder = DiagnosticSink { events += it }
    private val failure = IllegalStateException("failure")
    private val unsafe = IllegalStateException("unsafe")

    /**
     * Without this, a sink or minimum level installed by one test would still be active in the
     * next.
     */
    @AfterTest
    fun uninstall() = Diagnostics.uninstall()

    @Test
    fun eachLevelDeliversEveryField() {
        Diagnostics.install(recorder)
        val before = System.currentTimeMillis()
        Diagnostics.debug(Tags.NET, "f", failure, data = { 42 }, subject = "s") { "m" }
        Diagnostics.warning(Tags.NET, "f", failure, data = { 42 }, subject = "s") { "m" }
        Diagnostics.error(Tags.NET, "f", failure, data = { null }, subject = "s") { "m" }
        val after = System.currentTimeMillis()
        assertEquals(listOf(LogLevel.DEBUG, LogLevel.WARNING, LogLevel.ERROR), events.map { it.level })
        // The data lambda's result is turned into text: 42 arrives as "42", and null stays null.
        assertEquals(listOf("42", "42", null), events.map { it.data })
        assertTrue(
            events.all {
                it.tag == "net" && it.message == "m" && it.filterTag == "f" && it.subject == "s" &&
                    it.throwable === failure && it.timestampEpochMillis in before..after
            },
        )
    }

    @Test
    fun nothingIsBuiltBelowTheMinimumLevelOrWithoutSink() {
        var built = 0
        // No sink is installed yet, so neither the data lambda nor the message lambda may run;
        // either one would increment built.
        Diagnostics.error(Tags.NET, data = { built++ }) { built++; "m" }
        assertTrue(LogLevel.entries.none(Diagnostics::isEnabled))
        Diagnostics.install(recorder, minimumLevel = LogLevel.WARNING)
        // DEBUG is below the WARNING minimum, so both lambdas are skipped and built is still 0 at
        // the check below.
        Diagnostics.debug(Tags.NET, data = { built++ }) { built++; "m" }
        Diagnostics.warning(Tags.NET) { "m" }
        Diagnostics.error(Tags.NET) { "m" }
        assertEquals(0, built)
        assertEquals(listOf(LogLevel.WARNING, LogLevel.ERROR), events.map { it.level })
        assertEquals(listOf(false, true, true), LogLevel.entries.map(Diagnostics::isEnabled))
    }

    @Test
    fun reinstallReplacesAndUninstallRestoresDefaults() {
        // This sink fails if called, so the passing test shows that the second install replaces it
        // instead of adding to it.
        Diagnostics.install({ error("replaced sink was called") })
        Diagnostics.install(recorder, captureUnsafeThrowables = true, minimumLevel = LogLevel.ERROR)
        Diagnostics.warning(Tags.NET) { "m" }
        Diagnostics.error(Tags.NET, unsafeThrowable = unsafe) { "m" }
        Diagnostics.uninstall()
        assertFalse(Diagnostics.isInstalled)
        Diagnostics.install(recorder)
        assertTrue(Diagnostics.isInstalled)
        // Installing with defaults turns unsafe capture off again, so this event's throwable is
        // null.
        Diagnostics.debug(Tags.NET, unsafeThrowable = unsafe) { "m" }
        assertEquals(listOf(LogLevel.ERROR to unsafe, LogLevel.DEBUG to null), events.map { it.level to it.throwable })
    }

    @Test
    fun unsafeThrowableIsKeptOnlyWhenOptedIn() {
        Diagnostics.install(recorder)
        Diagnostics.error(Tags.NET, unsafeThrowable = unsafe) { "m" }
        Diagnostics.install(recorder, captureUnsafeThrowables = true)
        Diagnostics.error(Tags.NET, unsafeThrowable = unsafe) { "m" }
        // When both are given, the explicit throwable takes precedence over unsafeThrowable.
        Diagnostics.error(Tags.NET, throwable = failure, unsafeThrowable = unsafe) { "m" }
        assertEquals(listOf(null, unsafe, failure), events.map { it.throwable })
    }

    @Test
    fun callSiteNamesTheLineOfTheLogCall() {
        Diagnostics.install(recorder)
        // The log call sits on the very next line, so the expected line is this one plus one.
        val line = Throwable().stackTrace[0].lineNumber + 1
        Diagnostics.warning(Tags.NET) { "m" }
        val site = CallSite(
            className = DiagnosticsTest::class.java.name,
            methodName = "callSiteNamesTheLineOfTheLogCall",
            fileName = "DiagnosticsTest.kt",
            line = line,
        )
        assertEquals(site, events.single().callSite)
    }

    @Test
    fun compositeSinkFansOutInOrderAndStopsAtAFailure() {
        val order = mutableListOf<String>()
        Diagnostics.install(CompositeSink({ order += "a:${it.message}" }, { order += "b:${it.message}" }))
        Diagnostics.debug(Tags.NET) { "1" }
        Diagnostics.install(CompositeSink({ order += "c:${it.message}" }, { throw failure }, { order += "d" }))
        // The middle sink throws, so "d" is never recorded and the failure propagates out of
        // debug.
        assertFailsWith<IllegalStateException> { Diagnostics.debug(Tags.NET) { "2" } }
        assertEquals(listOf("a:1", "b:1", "c:2"), order)
    }
}
