// Stand-in for the OneSignal SDK (debug.LogLevel): the log level the app asks for.
package com.onesignal.debug

enum class LogLevel { VERBOSE }
