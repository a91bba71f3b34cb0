/*
 * Recorder that logs each line at info level as context:<id>;thread:<name>;<line>. The name comes
 * from the current thread's IMRPExecuteLogRecorder.LOCAL wrapper.
 */
package kd.mmc.mrp.integrate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;

/**
 * 通过平台日志记录运算执行日志
 *
 */
public class KDCloudLogRecorder implements IMRPExecuteLogRecorder {

	private static final Log logger = LogFactory.getLog(KDCloudLogRecorder.class);

	private final String mrpContextId;

	public KDCloudLogRecorder(String mrpContextId) {
		this.mrpContextId = mrpContextId;
	}

	@Override
	public void record(String line) {
		logger.info(String.format("context:%s;thread:%s;%s", mrpContextId, LOCAL.get().threadName, line));
	}

	/**
	 * 线程的日志上下文
	 */
	public static class Wrapper {

		/**
		 * Captured when the wrapper is constructed, so a wrapper installed on another thread keeps
		 * its creator's name.
		 */
		private final String threadName = Thread.currentThread().getName();
	}
}
