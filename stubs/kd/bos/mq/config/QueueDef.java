// Stand-in for the platform's type of this name.
package kd.bos.mq.config;

import java.util.List;

public class QueueDef {

	private String appid;
	private String name;
	private List<ConsumerDef> consumers;

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ConsumerDef> getConsumers() {
		return consumers;
	}

	public void setConsumers(List<ConsumerDef> consumers) {
		this.consumers = consumers;
	}
}
