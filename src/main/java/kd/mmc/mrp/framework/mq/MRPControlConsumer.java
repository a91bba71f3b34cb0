/*
 * Control-queue consumer that hands each arriving event to the event manager registered under the
 * event's manager id, then acknowledges it.
 */
package kd.mmc.mrp.framework.mq;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

/**
 * 控制队列消费者：把响应交给其事件管理器
 *
 */
public class MRPControlConsumer implements MessageConsumer {

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		MRPEvent event = (MRPEvent) message;
		MRPCalcManager.getEventManager(event.getEventManagerId()).onMessage(event);
		// This line is reached only if routing returned normally; an exception from onMessage
		// skips the ack.
		acker.ack(messageId);
	}
}
