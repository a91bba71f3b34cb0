// Stand-in for the platform's type of this name.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

	@Override
	void close();
}
