import com.app.logging.AppLogUtils;
import com.app.logging.AppLogger;
import com.app.logging.LogLevel;

/**
 * 사용 예: java -cp target/classes examples/LogExample.java dbId moduleName userId LEVEL message
 */
public class LogExample {
	public static void main(String[] args) {
		AppLogger logger = AppLogUtils.getLogger(args[0], args[1], args[2]);
		logger.generateLog(args[4], LogLevel.getLogLevel(args[3]));
	}
}
