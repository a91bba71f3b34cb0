// Stand-in for the platform's type of this name: the in-memory broker drops a message once it is taken, so these do nothing.
package kd.bos.mq;

public interface MessageAcker {

	default void ack(String messageId) {
	}

	default void deny(String messageId) {
	}

	default void discard(String messageId) {
	}
}
