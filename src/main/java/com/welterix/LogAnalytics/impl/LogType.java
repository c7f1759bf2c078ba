/*
 * Three log levels, each holding a text label; INFO and WARN carry trailing spaces.
 */
package com.welterix.LogAnalytics.impl;

public enum LogType {
    INFO("INFO  "),
    WARN("WARN  "),
    ERROR("ERROR");

    private String name;

    LogType(final String name) {
        this.name = name;
    }
}
