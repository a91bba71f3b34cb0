// Stand-in for the platform's type of this name: an in-memory broker, one per JVM.
package kd.bos.mq;

import kd.bos.mq.support.QueueManager;

public class MQFactory {

	private static final MQFactory INSTANCE = new MQFactory();

	public static MQFactory get() {
		return INSTANCE;
	}

	public MessagePublisher createSimplePublisher(String appid, String queueName) {
		String realName = QueueManager.getRealQueueName(appid, queueName);
		return new MessagePublisher() {
			@Override
			public void publish(Object message) {
				QueueManager.getMessages(realName).add(message);
			}

			@Override
			public void close() {
			}
		};
	}
}
