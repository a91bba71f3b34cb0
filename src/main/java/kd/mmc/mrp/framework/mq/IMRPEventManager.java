/*
 * Operations of a calculation's event manager: accepting responses, counting outstanding events,
 * marking failure or manual stop, exposing id and handler.
 */
package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 事件管理器
 *
 */
public interface IMRPEventManager {

	void onMessage(MRPEvent event);

	int getRemainEvtCount(String eventId);

	void markFailed(StackTraceElement[] details, Object detailMsg);

	void markManuTerminated();

	String getId();

	OnResponse getOnResponse();

	boolean isFailed();
}
