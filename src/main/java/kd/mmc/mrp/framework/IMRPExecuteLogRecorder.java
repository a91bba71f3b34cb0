/*
 * Line log sink, plus a per-thread Wrapper created on the first read on each thread;
 * KDCloudLogRecorder prints the Wrapper's thread name.
 */
package kd.mmc.mrp.framework;

import kd.mmc.mrp.integrate.KDCloudLogRecorder;

/**
 * 运算执行日志
 *
 */
public interface IMRPExecuteLogRecorder {

	/**
	 * 当前线程的日志上下文
	 */
	ThreadLocal<KDCloudLogRecorder.Wrapper> LOCAL = ThreadLocal.withInitial(KDCloudLogRecorder.Wrapper::new);

	void record(String line);
}
