/*
 * JVM-wide registry, in a static concurrent map, of live event managers by manager id; consumer
 * threads use it to find the manager a returning event names.
 */
package kd.mmc.mrp.framework.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.mq.IMRPEventManager;

/**
 * 存活的事件管理器，按其 id
 *
 */
public class MRPCalcManager {

	private static final Map<String, IMRPEventManager> managers = new ConcurrentHashMap<>();

	/**
	 * Registering an id that is already present replaces the earlier manager.
	 */
	public static void registEventManager(String mrpContextId, IMRPEventManager manager) {
		managers.put(manager.getId(), manager);
	}

	public static void destroyEventManager(String id) {
		managers.remove(id);
	}

	/**
	 * Returns null when the id was never registered or has been destroyed.
	 */
	public static IMRPEventManager getEventManager(String id) {
		return managers.get(id);
	}
}
