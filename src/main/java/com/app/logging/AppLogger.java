package com.app.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 이 class는 지정된 file(local 파일시스템)에 log를 생성하는 기능을 한다.<br>
 * 파일의 최대 크기는 50MB 정도이고 파일의 크기가 50MB에 가깝게 되면 새로운 파일을 생성된다.<br>
 * log 파일의 이름은 ["생성년월일"][지정된 file명][생성시퀀스].log<br>
 * <br>
 * [사용시 유의사항]<br>
 * 1. log를 남길 위치를 지정한다.<br>
 * - 이 class를 jar로 배포하는 경우는 jboss.server.log.dir, catalina.base로 경로가 설정된다.<br>
 * - 다른 방법으로 배포/구동하는 경우는 appLog.logDir system property로 직접 설정한다.<br>
 * 2. class 생성시 이 class가 관리할 file 이름을 지정한다.<br>
 * 3. enableLogFileCreation 변수로 log 파일 생성 유무를 설정한다.<br>
 * 4. log 남길 정보의 level을 설정한다.(INFO, WARNING, ERROR)<br>
 * 5. log 생성시 log 메시지와 log level을 같이 보내야 한다.<br>
 * 
 */
public class AppLogger {
	private boolean writeLogFlag = false;
	private FileWriter out;
	private int logLevel = LogLevel.INFO;
	private String userId = null;
	private long toTimeInMillis;
	private String logName = "Log";            //log명

	/**
	 * Shared by every logger and set once in the static block below.
	 */
	private static String logPath = null;   //log경로
	private String logPathAppend = null;
	/**
	 * The unit is MiB: 50 * 1024 * 1024 = 52,428,800 bytes.
	 */
	private static long iLogSize = 50;              //50M byte 단위로 log 생성
	private long currentFileSize = 0;                  //현재 사이즈
	private long iCount = 0;                                  //50M가 넘으면 다른 파일 명을 재생성해야 한다.

	// 파일명 및 log 라인에 사용하는 날짜 형식. SimpleDateFormat은 thread-safe하지 않으므로 logger마다 둔다.
	private Format yyyyMMddFormatter = new SimpleDateFormat("yyyyMMdd");
	private Format yyyyMMddHHmmssSSSFormatter = new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss.SSS");

	//jboss 7 : -Djboss.server.log.dir=~/jboss/standalone/log
	//jboss 4,5,6 : -Djboss.server.log.dir=~/jboss/server/default/log
	//tomcat : catalina.base=~/apache-tomcat-5.5.17
	static { // log경로 초기화, log directory가 없으면 생성
		if(logPath == null && (System.getProperty("jboss.server.log.dir") != null)) {
			logPath = System.getProperty("jboss.server.log.dir");
		}

		if(logPath == null && (System.getProperty("catalina.base") != null)) {
			logPath = System.getProperty("catalina.base") + File.separator + "logs";
		}

		// jar형식으로 배포시 logging할 경로를 알수 없으므로 appLog.logDir system property를 통해 입력받는다.
		if (System.getProperty("appLog.logDir") != null) {
			// There is no null guard on logPath here, so this property overrides the server paths
			// above.
			logPath = System.getProperty("appLog.logDir");
		}

		//전역적으로 초기화 되지 않을 경우 현재경로에 생성
		if(logPath == null) {
			logPath = System.getProperty("user.dir") + File.separator + "logs";
		}

		File dir = new File(logPath);
		if(!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * constructor
	 */
	private AppLogger() {
		super();
	}

	/**
	 * constructor
	 */
	AppLogger(String logName, boolean enableLogFileCreation, int logLevel, String userId) {
		//1. 생성자 초기화
		this.logName = logName;
		this.writeLogFlag = enableLogFileCreation;
		this.logLevel = logLevel;
		// A blank userId becomes null, and lines then have no user column.
		this.setUserId(userId);
	}

	/**
	 * 2. 파일 Writer세팅<br>
	 * file에 로그를 작성한다.<br>
	 * @throws IOException
	 * @throws FileNotFoundException 
	 */
	private void println(final String str) throws FileNotFoundException, IOException{
		if(str != null) {
			//write
			currentFileSize += str.getBytes().length;
			this.out.write(str);
			this.out.write("\n");
			this.out.flush();
		}
		return;
	}

	/**
	 * 3. close<br>
	 * 사용한 파일의 핸들을 반환한다.<br>
	 */
	public synchronized void close() {
		// Setting out to null makes the next generateLog open a file again, so a logger closed by
		// the cache sweep still works if a caller kept it.
		if(out != null) {
			try {
				out.close();
			}
			catch (Exception ex) {
			}
			finally { out = null; }
		}
	}

	/**
	 * 4. 로그쓰기<br>
	 * Log Exception을 작성한다.<br>
	 * @param e exception message
	 */
	public void generateLog(final Exception e) {
		// Exceptions are always written at ERROR, so they pass any level filter.
		if(!this.writeLogFlag) return; //5-1. 로그를 생성하지 않는다.

		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		e.printStackTrace(out);
		this.generateLog(sw.toString(), LogLevel.ERROR);
		try { out.close(); } catch (Exception ignore) {}
		out = null;
		try { sw.close(); } catch (Exception ignore) {}
		sw = null;
	}

	/**
	 * 4. 로그쓰기<br>
	 * Log Message를 작성한다.<br>
	 * @param logMsg[String] 로그 메세지
	 */
	public void generateLog(final String logMsg, final int logLevel) {
		if(!this.writeLogFlag) return; //5-1. 로그를 생성하지 않는다.
		// Levels are ordered INFO 0 < WARNING 1 < ERROR 2; a logger at WARNING drops INFO.
		if(logLevel < this.logLevel) return;
		synchronized(this) {
			try {
				//5-2-1. 로그 변수 확인
				if(out != null && toTimeInMillis >= System.currentTimeMillis() && currentFileSize <= iLogSize * 1024L * 1024L) {} //5-2-2. 로그가 50M를 넘지 않았다. 정상작업 준비완료
				else { //5-2-3. 새로운 파일로 생성해야 한다.
					this.initilizeLog(logName);
				}

				//5-3. 로그쓰기
				this.writeLog(logMsg, logLevel);
			}
			catch (FileNotFoundException ex) {
				// After reopening, the message is tried once more. A second failure only goes to
				// the console.
				this.initilizeLog(this.logName);
				try { writeLog(logMsg+"\n"+ex.toString(), logLevel); } catch(Exception e) { System.out.println("================"+e.toString()); e.printStackTrace(); }
			}
			catch (IOException e) {
				this.initilizeLog(this.logName);
				try { writeLog(logMsg, logLevel); } catch(Exception ex) { System.out.println("================"+ex.toString()); ex.printStackTrace(); }
			}
			catch (Exception ex) {
				System.out.println("================"+ex.toString());
				ex.printStackTrace();
			}
		}
	}

	private void writeLog(final String logMsg, final int logLevel) throws FileNotFoundException, IOException {
		StringBuffer buffer = new StringBuffer();
		buffer.append(yyyyMMddHHmmssSSSFormatter.format(new Date()));
		buffer.append(" ");
		buffer.append(LogLevel.getLogLevel(logLevel));
		buffer.append(" ");
		if (this.userId != null) {
			buffer.append(this.userId);
			buffer.append(" ");
		}
		buffer.append(Thread.currentThread().getName());
		buffer.append("    ");
		buffer.append(logMsg);
		this.println(buffer.toString());
		buffer = null;
	}

	/**
	 * 5. 로그 초기화<br>
	 * -기존의 로그 파일을 닫는다.<br>
	 * -새로운 writer생성<br>
	 */
	private void initilizeLog(String logFileType) {
		if(!this.writeLogFlag) return; //5-1. 로그를 생성하지 않는다.

		//5-2. 로그경로 확인, 없다면 생성
		String path = AppLogger.logPath + (this.logPathAppend != null && !"".equals(this.logPathAppend.trim()) ? File.separator + this.logPathAppend.trim() : "");
		File logFolder = new File(path);

		File file = null;

		try {
			//5-3. 기존로그 파일핸들 반환
			this.close();

			//5-4. 로그 파일 생성
			//기본 경로 존재 유무
			if(!logFolder.exists()) {
				logFolder.mkdirs();
			} //5-4-1. 파일경로가 없으면 생성한다.

			//기본 file명 구성 ["생성일자"]["지정된 file명"]["파일 시퀀스].log
			String today = this.yyyyMMddFormatter.format(new Date());
			
			// toTimeInMillis starts at 0, so the first open and the first open on a new day count
			// from 1. Otherwise numbering continues after the current file.
			if(this.toTimeInMillis < System.currentTimeMillis()) this.iCount = 0;

			boolean logFileCreateComplete = false;
			while(!logFileCreateComplete) { //5-5. 지정된 파일명으로 파일이 존재하는 지 확인
				this.iCount++;
				// For loggerId "_A_M" and count 2 the name is yyyyMMdd + "_A_M_2.log".
				String strName = today + logFileType + "_" + this.iCount + ".log";
				file = new File(path + File.separator + strName);
				if(file.exists()) {
					// 0.9 * 50 MiB = 47,185,920 bytes. A fuller existing file is skipped; a
					// smaller one is resumed, starting from its current length.
					if(file.length() > iLogSize * 0.9 * 1024.0 * 1024.0) { //파일 크기 확인
						continue; //5-5-1. 만일 파일에 사용가능한 공간이 없는 경우 다음 시퀀스를 연다.
					}
					else {
						logFileCreateComplete = true; //5-5-2. 파일의 사이즈가 적합한 경우 파일명 생성을 종료한다.
						this.currentFileSize = file.length();
					}
				} else { logFileCreateComplete = true; this.currentFileSize = 0; }
			}

			//5-6. 로그 파일 사용 기한(당일 종료시각) 설정
			this.toTimeInMillis = this.getDayEndTimeInMillis();

			//5-8. 로그파일 writer생성
			out = new FileWriter(file, true);

			//5-9. 파일 헤더 삽입
			this.initializeFile();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	//-- 5-2-2. 파일헤더 삽입
	private void initializeFile() {
		if(!this.writeLogFlag) return; //5-1. 로그를 생성하지 않는다.

		//공통 Description삽입
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.yyyyMMddHHmmssSSSFormatter.format(new Date()));
		buffer.append(" ");
		buffer.append(Thread.currentThread().getName());
		buffer.append("    ");
		buffer.append("******************************* Created ******************************\n\n");
		try { this.println(buffer.toString()); } catch(Exception e) { e.printStackTrace(); }
		buffer = null;
		return;
	}

	private long getDayEndTimeInMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTimeInMillis();
	}

	/**
	 * this.getter
	 */
	public int getLogLevel() {
		return logLevel;
	}

	/**
	 * this.setter
	 */
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * this.setter
	 */
	public void setUserId(String userId) {
		this.userId = (userId != null && !"".equals(userId.trim())) ? userId.trim() : null;
	}

}
