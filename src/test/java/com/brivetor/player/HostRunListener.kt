package com.brivetor.player

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Android gives every process a default uncaught-exception handler; the test JVM has none, and
 * Crashlytics (which hands an uncaught exception on to that handler) then ends the whole JVM.
 * This handler reports the exception, as the JVM does without one.
 */
class HostRunListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("Uncaught in ${t.name}"); e.printStackTrace() }
        }
    }
}
