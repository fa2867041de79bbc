/*
 * Holds one cache entry for AppLogUtils: the logger, the db id and module used to rebuild its
 * property keys, and the last access time that the idle sweep reads. It has plain fields with
 * getters and setters and no synchronization of its own.
 */
package com.app.logging;

/**
 * 이 class는 logging하기 위한 application별 정보를 설정할 수 있다.<br>
 * @see app_logging.properties
 */
class AppLoggerDTO {
	private String loggerId;
	private long lastAccessedTime;
	private AppLogger logger;

	private String dbId;
	private String moduleName;
	/**
	 * Not set by the constructor, so it stays null unless setUserId is called.
	 */
	private String userId;

	public AppLoggerDTO(String loggerId, AppLogger logger, String dbId, String moduleName) {
		super();
		this.loggerId = loggerId;
		// Set at creation so a fresh entry counts as just used.
		this.lastAccessedTime = System.currentTimeMillis();
		this.logger = logger;
		this.dbId = dbId;
		this.moduleName = moduleName;
	}
	public String getLoggerId() {
		return loggerId;
	}
	public void setLoggerId(String loggerId) {
		this.loggerId = loggerId;
	}
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}
	public void setLastAccessedTime(long lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}
	public AppLogger getLogger() {
		return logger;
	}
	public void setLogger(AppLogger logger) {
		this.logger = logger;
	}
	public String getDbId() {
		return dbId;
	}
	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

}
