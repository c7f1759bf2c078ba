/*
 * Holds one user history row as five mutable fields with plain getters and setters and no checks,
 * so any field stays null until set; the tests read these objects back from the history list's
 * model.
 */
package com.welterix.LogAnalytics.impl;

/**
 * 用户历史日志的一行
 */
public class Message {
    private String time;
    private LogType logType;
    private String source;
    private String message;
    /**
     * Detail text of the row; in the tests, a detail of "--" counts as none and hides the detail
     * panel.
     */
    private String detailed;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetailed() {
        return detailed;
    }

    public void setDetailed(String detailed) {
        this.detailed = detailed;
    }
}
