// Stand-in for the platform's type of this name.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

	private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

	public static void put(String key, Object value) {
		CACHE.get().put(key, value);
	}
}
