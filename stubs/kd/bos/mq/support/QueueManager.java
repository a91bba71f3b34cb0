// Stand-in for the platform's type of this name: the in-memory broker's queues.
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

public class QueueManager {

	private static final Map<String, QueueDef> DEFS = new ConcurrentHashMap<>();
	private static final Map<String, BlockingQueue<Object>> MESSAGES = new ConcurrentHashMap<>();
	private static final Map<String, Consumer> CONSUMERS = new ConcurrentHashMap<>();

	public static String getRealQueueName(String appid, String name) {
		return appid + "." + name;
	}

	/** 记录队列，并为每个消费者定义启动一个 Consumer；最后一个参数不用 */
	public static void add(String appid, QueueDef def, boolean unused) {
		String realName = getRealQueueName(appid, def.getName());
		DEFS.put(realName, def);
		if (def.getConsumers() == null) {
			return;
		}
		for (ConsumerDef consumerDef : def.getConsumers()) {
			try {
				MessageConsumer target = (MessageConsumer) Class.forName(consumerDef.getClassName()).newInstance();
				CONSUMERS.put(realName, new Consumer(getMessages(realName), target));
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public static QueueDef getQueueDefWithRealQueueName(String appid, String realName) {
		return DEFS.get(realName);
	}

	public static Map<String, Consumer> getConsumers() {
		return CONSUMERS;
	}

	/** 队列中未被取走的消息 */
	public static BlockingQueue<Object> getMessages(String realName) {
		return MESSAGES.computeIfAbsent(realName, k -> new LinkedBlockingQueue<>());
	}

	/** 删除队列、其消息和消费者，返回是否有此队列 */
	public static boolean remove(String realName) {
		Consumer consumer = CONSUMERS.remove(realName);
		if (consumer != null) {
			consumer.$$stop();
		}
		MESSAGES.remove(realName);
		return DEFS.remove(realName) != null;
	}
}
