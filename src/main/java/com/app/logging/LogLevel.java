/*
 * Maps three integer severities to their names and back; higher numbers are more severe, and
 * AppLogger drops messages below its own level.
 */
package com.app.logging;

/**
 * 이 class는 application에서 log 메시지의 분류를 정의한다.(info, warning, error)<br>
 * @see AppLogger.java
 */
public class LogLevel {
	public final static int INFO = 0;
	public final static int WARNING = 1;
	public final static int ERROR = 2;
	
	/**
	 * Null or unknown names become ERROR.
	 */
	public final static int getLogLevel(String levelName) {
		if ("INFO".equals(levelName)) return LogLevel.INFO;
		else if ("WARNING".equals(levelName)) return LogLevel.WARNING;
		else if ("ERROR".equals(levelName)) return LogLevel.ERROR;
		else return LogLevel.ERROR;
	}
	/**
	 * An unknown number gives null.
	 */
	public final static String getLogLevel(int logLevel) {
		if (logLevel == LogLevel.INFO) return "INFO";
		else if (logLevel == LogLevel.WARNING) return "WARNING";
		else if (logLevel == LogLevel.ERROR) return "ERROR";
		else return null;
	}
}
