// Stand-in for the platform's type of this name.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> cls) {
		return new Log(Logger.getLogger(cls.getName()));
	}
}
