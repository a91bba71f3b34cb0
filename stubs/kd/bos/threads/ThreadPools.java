// Stand-in for the platform's type of this name.
package kd.bos.threads;

public class ThreadPools {

	public static void executeOnceIncludeRequestContext(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}
}
