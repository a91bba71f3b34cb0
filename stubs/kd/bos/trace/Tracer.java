// Stand-in for the platform's type of this name: spans record nothing.
package kd.bos.trace;

public class Tracer {

	public static TraceSpan create(String type, String name) {
		return () -> {
		};
	}
}
