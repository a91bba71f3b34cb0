/*
 * Parses each EnvCfgItem's system property, or its default when the property is unset, into a map
 * during load; values stay null until load runs.
 */
package kd.mmc.mrp.integrate;

import java.util.EnumMap;
import java.util.Map;

import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * 运算配置：取自配置项所指的系统属性，否则取默认值
 *
 */
public class KDCloudSysConfigProvider {

	private final Map<EnvCfgItem, Object> values = new EnumMap<>(EnvCfgItem.class);

	public void load() {
		for (EnvCfgItem item : EnvCfgItem.values()) {
			// A malformed number such as mmc.mrp.mqTimeout=abc makes Long.valueOf throw here, out
			// of load.
			values.put(item, item.parse(System.getProperty(item.getProperty(), item.getDefaultValue())));
		}
	}

	public Object getCfgValue(EnvCfgItem item) {
		return values.get(item);
	}
}
