// Stand-in for the platform's type of this name; writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warning(msg);
	}

	public void warn(String msg, Throwable t) {
		logger.log(Level.WARNING, msg, t);
	}

	public void error(Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}

	public void error(String msg, Throwable t) {
		logger.log(Level.SEVERE, msg, t);
	}
}
