/*
 * Base for per-event response handlers. setLogWrapper puts a given Wrapper into the current
 * thread's IMRPExecuteLogRecorder.LOCAL, so recorder lines there print that wrapper's thread name.
 */
package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudLogRecorder;

/**
 * 事件响应处理
 *
 */
public abstract class OnResponse {

	/**
	 * 在处理响应的线程上恢复发布线程的日志上下文
	 *
	 * @param wrapper
	 */
	public void setLogWrapper(KDCloudLogRecorder.Wrapper wrapper) {
		IMRPExecuteLogRecorder.LOCAL.set(wrapper);
	}

	public abstract void response(MRPEvent event);
}
