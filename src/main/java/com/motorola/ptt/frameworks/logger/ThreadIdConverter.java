/*
 * Gives logback's pattern layout the kernel thread id of the thread that formats the event. The id
 * is read through Process.myTid at conversion time, and the event is not consulted.
 */
package com.motorola.ptt.frameworks.logger;

import android.os.Process;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Logback conversion word %tid: the id of the thread that writes the line (appenders write on the
 * caller's thread).
 */
public class ThreadIdConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent event) {
        return String.valueOf(Process.myTid());
    }
}
