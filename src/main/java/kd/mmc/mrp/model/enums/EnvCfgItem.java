/*
 * Configuration keys, each tying a system property name to a default string and a parser that
 * turns the string into a typed value. For example, mmc.mrp.mqTimeout unset gives "600", which
 * Long.valueOf turns into 600L. mmc.mrp.distributionMode=yes gives false, since Boolean.valueOf is
 * true only for "true", ignoring case.
 */
package kd.mmc.mrp.model.enums;

import java.util.function.Function;

/**
 * 运算配置项
 *
 */
public enum EnvCfgItem {

	/**
	 * 控制队列类型，BY_REDIS 为 Redis
	 */
	MRP_CTRL_QUEUE_TYPE("mmc.mrp.ctrlQueueType", "", text -> text),
	/**
	 * 是否分布式运算
	 */
	USE_DISTRIBUTION_MODE("mmc.mrp.distributionMode", "false", Boolean::valueOf),
	/**
	 * MQ 等待超时（秒）
	 */
	MQ_TIMEOUT("mmc.mrp.mqTimeout", "600", Long::valueOf);

	private final String property;
	private final String defaultValue;
	private final Function<String, Object> parser;

	EnvCfgItem(String property, String defaultValue, Function<String, Object> parser) {
		this.property = property;
		this.defaultValue = defaultValue;
		this.parser = parser;
	}

	public String getProperty() {
		return property;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public Object parse(String text) {
		return parser.apply(text);
	}
}
