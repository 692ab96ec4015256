/*
 * Severity levels, ordered low to high by declaration for comparisons.
 */
package dev.diagnostics

enum class LogLevel {
    DEBUG,
    WARNING,
    ERROR,
}
