// Stand-in for the platform's type of this name.
package kd.bos.mq;

public interface MessagePublisher {

	void publish(Object message);

	void close();
}
