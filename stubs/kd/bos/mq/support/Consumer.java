// Stand-in for the platform's type of this name.
package kd.bos.mq.support;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class Consumer {

	private static final Log logger = LogFactory.getLog(Consumer.class);

	private static final MessageAcker ACKER = new MessageAcker() {
	};

	private final Thread thread;

	Consumer(BlockingQueue<Object> messages, MessageConsumer target) {
		thread = new Thread(() -> {
			try {
				while (true) {
					Object message = messages.take();
					try {
						target.onMessage(message, UUID.randomUUID().toString(), false, ACKER);
					} catch (RuntimeException e) {
						logger.error("consumer-failed", e);
					}
				}
			} catch (InterruptedException e) {
				// $$stop
			}
		}, "mq-consumer");
		thread.setDaemon(true);
		thread.start();
	}

	public void $$stop() {
		thread.interrupt();
	}
}
