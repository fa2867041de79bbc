/*
 * Keeps a shared cache of file loggers keyed by db id and module, driven by app_logging.properties
 * in the working directory. Each getLogger call rereads the file when its modification time
 * changes, sweeps loggers idle for more than 30 hours, adds default entries for an unseen db id
 * and module, and returns a cached AppLogger, a new one, or the shared disabled logger. The static
 * initializer runs reloadLoggingConfig once, which rewrites the file in sorted order with the two
 * flags first. The public entry points are synchronized on the class, since they share the
 * properties object, the flags and the logger map.
 */
package com.app.logging;

import com.app.logging.utils.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 이 class는 application에서 특정 기능에 대한 log에 대한 setting을 제공한다.<br>
 * 실행 경로(user.dir)에 있는 설정파일(app_logging.properties)에 속성값을 보관한다.<br>
 * log level(info, warning, error), enable 여부 descision(true, false)<br>
 * @see AppLogger.java
 */
public abstract class AppLogUtils {
	/**
	 * Both flags default to true and change only when the file holds the key; any value other than
	 * "false" counts as true. getLoggerId checks the module flag before the db id flag.
	 */
	private static boolean separateFile4DbIdFlag = true;
	private static boolean separateFile4ModuleFlag = true;
	private static OrderedProperties properties;
	protected static String configFilePath = System.getProperty("user.dir");
	protected static File propertyFile = new File(
			configFilePath + File.separator + "app_logging.properties");
	/**
	 * Modification time seen at the last load or write; getLogger compares it with the file's
	 * current time to decide whether to reload.
	 */
	private static long configFileLastModifiedTimeStamp = 0;
	/**
	 * Starts at 0, so the first getLogger call runs the idle sweep.
	 */
	private static long cleanUpTimeStamp = 0;
	/**
	 * Created with file writing off, so its generateLog calls return at once.
	 */
	private static AppLogger disabledAppLogger = new AppLogger("Disabled", false, LogLevel.ERROR, null);
	private static Map<String, AppLoggerDTO> loggerObjectMap = new HashMap<String, AppLoggerDTO>();

	static { // 설정파일 최초 로딩
		// Runs after the field initializers above, which it needs because propertyFile and
		// loggerObjectMap must already exist.
		reloadLoggingConfig(true);
	}

	/**
	 * constructor
	 */
	protected AppLogUtils() {
		super();
	}

	/**
	 * 기능에 대한 AppLogger 반환, 기능별 log file 생성<br>
	 * 
	 * @param dbId db 식별자
	 * @param moduleName module 이름
	 * @param userId 사용자 id
	 */
	public static synchronized AppLogger getLogger(String dbId, String moduleName, String userId) {
		AppLogger logger = null;
		if (AppLogUtils.configFileLastModifiedTimeStamp != propertyFile.lastModified() || properties == null) {
			loadPropertyFile(propertyFile);
		}
		// Integer division by one hour: the sweep runs once the last one is at least two whole
		// hours old (1 h 59 min gives 1, which is not above 1).
		if ((System.currentTimeMillis()-cleanUpTimeStamp)/(1000*60*60) > 1) {
			AppLogUtils.cleanUpTimeStamp = System.currentTimeMillis();
			// Keys are gathered first and removed after the loop, because removing from the
			// HashMap while iterating its entry set would throw ConcurrentModificationException.
			List<String> removeKeyList = new ArrayList<String>();
			for (Map.Entry<String, AppLoggerDTO> entry : loggerObjectMap.entrySet()) {
				// Also counted in whole hours: an entry goes once it is 31 or more hours past its
				// last access, and its file is closed before removal.
				if ((System.currentTimeMillis()-entry.getValue().getLastAccessedTime())/(1000*60*60) > 30) {
					removeKeyList.add(entry.getKey());
					entry.getValue().getLogger().close();
				}
			}
			for (String key : removeKeyList) {
				AppLogUtils.loggerObjectMap.remove(key);
			}
			removeKeyList = null;
		}

		// Keys take the form dbId.moduleName.enableLog, for example db1.order.enableLog, and a
		// null argument becomes the text null. If either key is missing, both are reset to enabled
		// and ERROR, and the file is written at once.
		if (properties.getProperty(dbId+"."+moduleName + ".enableLog") == null || properties.getProperty(dbId+"."+moduleName + ".logLevel") == null) {
			properties.setProperty(dbId+"."+moduleName + ".enableLog", "true");
			properties.setProperty(dbId+"."+moduleName + ".logLevel", LogLevel.getLogLevel(LogLevel.ERROR));
			writePropertyFile(propertyFile, properties);
		}
		// Any value other than exactly "true" disables logging; an unknown level name falls back
		// to ERROR.
		boolean enableLog = "true".equals(properties.getProperty(dbId+"."+moduleName + ".enableLog"));
		int logLevel = LogLevel.getLogLevel(properties.getProperty(dbId+"."+moduleName + ".logLevel"));

		if (enableLog) {
			// userId is not part of the key, so it is reapplied to a cached logger like the level.
			String loggerId = getLoggerId(dbId, moduleName, userId);
			if (AppLogUtils.loggerObjectMap.containsKey(loggerId)) {
				AppLogUtils.loggerObjectMap.get(loggerId).setLastAccessedTime(System.currentTimeMillis());
				logger = AppLogUtils.loggerObjectMap.get(loggerId).getLogger();
				// The level is reapplied on every hit so an edited file takes effect without
				// recreating the logger; when modules share one id, the level of the last caller's
				// module wins.
				logger.setLogLevel(logLevel);
				logger.setUserId(userId);
			} else {
				logger = new AppLogger(loggerId, enableLog, logLevel, userId);
				AppLoggerDTO dto = new AppLoggerDTO(loggerId, logger, dbId, moduleName);
				AppLogUtils.loggerObjectMap.put(loggerId, dto);
			}
		} else {
			// Disabling a key leaves its cached logger in the map until the idle sweep or a reset
			// removes it.
			logger = AppLogUtils.disabledAppLogger;
		}
		return logger;
	}

	/**
	 * With both flags true, db1 and order give _db1_order; with only the db id flag true, _db1;
	 * with neither, every caller shares _Log. A null part is dropped, so null and order give
	 * _order.
	 */
	private static String getLoggerId(String dbId, String moduleName, String userId) {
		if (AppLogUtils.separateFile4ModuleFlag) {
			return (dbId != null ? "_"+dbId : "")+(moduleName != null ? "_"+moduleName : "");
		} else if (AppLogUtils.separateFile4DbIdFlag) {
			return (dbId != null ? "_"+dbId : "");
		} else {
			return "_Log";
		}
	}

	/**
	 * 설정파일(app_logging.properties)을 읽는다.<br>
	 * 
	 * @param propertyFile 설정 값 파일
	 */
	static void loadPropertyFile(File propertyFile) {
		// The timestamp is taken before reading, so a file that fails to load is not reread on
		// each call until it changes again.
		AppLogUtils.configFileLastModifiedTimeStamp = propertyFile.lastModified();
		InputStream propertyIs = null;
		try {
			// Replaced before the file is opened, so a missing file leaves properties empty rather
			// than holding the previous values.
			properties = new OrderedProperties();
			propertyIs = new FileInputStream(propertyFile);
			properties.load(propertyIs);
			if (properties.getProperty("separateFile4DbIdFlag") != null) {
				separateFile4DbIdFlag = (!"false".equals(properties.getProperty("separateFile4DbIdFlag")));
			}
			if (properties.getProperty("separateFile4ModuleFlag") != null) {
				separateFile4ModuleFlag = (!"false".equals(properties.getProperty("separateFile4ModuleFlag")));
			}
		} catch (FileNotFoundException ex) {
			System.out.println("Property file " + propertyFile.getAbsolutePath() + " not found.");
			ex.printStackTrace();
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		finally {
			// Close failures, including a stream that never opened, are ignored.
			try { propertyIs.close(); } catch (Exception ignore) {}
			propertyIs = null;
		}
	}

	/**
	 * 설정파일(app_logging.properties)에 설정값을 write한다.<br>
	 * 
	 * @param propertyFile : 설정 값 파일
	 * @param props : 설정 값 파일에서 읽은 설정값
	 */
	static void writePropertyFile(File propertyFile, OrderedProperties props) {
		OutputStream propertyOs = null;
		try {
			propertyOs = new FileOutputStream(propertyFile);
			// The flags are added to the caller's object as well, so the written file always
			// records them.
			if (!props.containsProperty("separateFile4DbIdFlag")) {
				props.setProperty("separateFile4DbIdFlag", ""+separateFile4DbIdFlag);
			}
			if (!props.containsProperty("separateFile4ModuleFlag")) {
				props.setProperty("separateFile4ModuleFlag", ""+separateFile4ModuleFlag);
			}
			props.store(propertyOs, "Logging Attibules");
			propertyOs.flush();
			// Records the new modification time so the next getLogger call does not reload the
			// file just written.
			AppLogUtils.configFileLastModifiedTimeStamp = propertyFile.lastModified();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (propertyOs != null) {
				try {
					propertyOs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				propertyOs = null;
			}
		}
	}

	/**
	 * 설정파일(app_logging.properties)을 다시 읽는다.<br>
	 */
	public static synchronized void reloadLoggingConfig(boolean resetLoggers) {
		AppLogUtils.loadPropertyFile(propertyFile);

		// Works on a copy so the loaded properties stay untouched until the new set is written.
		Map<String, String> properties = new LinkedHashMap<String, String>(AppLogUtils.properties.getPropertyMap());
		for (Map.Entry<String, AppLoggerDTO> entry : AppLogUtils.loggerObjectMap.entrySet()) {
			// A cached logger whose enableLog entry was removed from the file is written back as
			// false.
			if (!properties.containsKey(entry.getValue().getDbId()+"."+entry.getValue().getModuleName() + ".enableLog")) {
				properties.put(entry.getValue().getDbId()+"."+entry.getValue().getModuleName() + ".enableLog", "false");
			}
		}
		// The flags go in first and the other keys follow sorted; the containsProperty check skips
		// the file's own flag entries, whose values are already in the static flags.
		SortedSet<String> keys = new TreeSet<String>(properties.keySet());
		OrderedProperties newProps = new OrderedProperties();
		newProps.setProperty("separateFile4DbIdFlag", ""+separateFile4DbIdFlag);
		newProps.setProperty("separateFile4ModuleFlag", ""+separateFile4ModuleFlag);
		for (String key : keys) {
			if (!newProps.containsProperty(key)) {
				newProps.setProperty(key, properties.get(key));
			}
		}

		AppLogUtils.writePropertyFile(AppLogUtils.propertyFile, newProps);
		// Swapped in only after writing, so the file and the in-memory set agree.
		AppLogUtils.properties = newProps;
		// Closing every cached logger means later getLogger calls build new AppLogger instances.
		if (resetLoggers) {
			for (AppLoggerDTO dto : AppLogUtils.loggerObjectMap.values()) { dto.getLogger().close(); }
			AppLogUtils.loggerObjectMap = new HashMap<String, AppLoggerDTO>();
		}
	}

}
