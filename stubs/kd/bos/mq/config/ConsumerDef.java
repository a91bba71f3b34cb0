// Stand-in for the platform's type of this name.
package kd.bos.mq.config;

public class ConsumerDef {

	private String className;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
