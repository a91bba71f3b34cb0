// Stand-in for the platform's type of this name.
package kd.bos.mq.support.dynamic;

public class DynamicQueueManagerFactory {

	public static DynamicQueueManager get(String appid) {
		return new DynamicQueueManager(appid);
	}
}
