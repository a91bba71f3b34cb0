/*
 * Runs an event's resolve on the calling thread. It stores success, or the failure's message and
 * JSON stack trace, in the event's params, then passes the event to the manager registered under
 * the event's manager id.
 */
package kd.mmc.mrp.calcnode.framework.thread;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 计算线程
 *
 */
public class MRPCalcWorker {

	/**
	 * 本地（非分布式）计算事件，并把结果交给其事件管理器
	 *
	 * @param event
	 */
	public static void resolveAlone(MRPEvent event) {
		try {
			event.resolve();
			event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, true);
		} catch (Throwable e) {
			event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, false);
			event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL, e.getMessage());
			event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION, JSON.toJSONString(e.getStackTrace()));
		}
		MRPCalcManager.getEventManager(event.getEventManagerId()).onMessage(event);
	}
}
