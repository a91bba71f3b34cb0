// Stand-in for the platform's type of this name.
package kd.bos.mq;

public interface MessageConsumer {

	void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
