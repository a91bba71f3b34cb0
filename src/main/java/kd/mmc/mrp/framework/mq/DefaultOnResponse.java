/*
 * Response handler that logs one line per answered event, for example
 * response:SquareEvent;eventId:…;failed:false;remain:0.
 */
package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 默认响应处理：记录每个响应
 *
 */
public class DefaultOnResponse extends OnResponse {

	private final IMRPExecuteLogRecorder recorder;

	public DefaultOnResponse(CalEnv env, IMRPExecuteLogRecorder recorder) {
		this.recorder = recorder;
	}

	@Override
	public void response(MRPEvent event) {
		// The remaining count comes from the event's own field, not from the manager.
		recorder.record(String.format("response:%s;eventId:%s;failed:%s;remain:%d", event.getClass().getSimpleName(), event.getEventId(), event.isFailed(), event.getRemainEvtCnt()));
	}
}
