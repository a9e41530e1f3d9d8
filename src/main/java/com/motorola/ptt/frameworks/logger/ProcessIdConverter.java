/*
 * Gives logback's pattern layout the Android process id, read when each event is formatted. The
 * event itself is not consulted.
 */
package com.motorola.ptt.frameworks.logger;

import android.os.Process;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Logback conversion word %pid: the id of the app's process.
 */
public class ProcessIdConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent event) {
        return String.valueOf(Process.myPid());
    }
}
