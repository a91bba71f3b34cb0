// Stand-in for the platform's type of this name.
package kd.bos.mq.support.dynamic;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;

public class DynamicQueueManager {

	private final String appid;

	DynamicQueueManager(String appid) {
		this.appid = appid;
	}

	public void add(QueueDef def, boolean unused) {
		QueueManager.add(appid, def, unused);
	}

	public boolean deleteQueue(String name) {
		return QueueManager.remove(QueueManager.getRealQueueName(appid, name));
	}
}
