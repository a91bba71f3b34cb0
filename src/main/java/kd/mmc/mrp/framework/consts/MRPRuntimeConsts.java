package kd.mmc.mrp.framework.consts;

import java.lang.management.ManagementFactory;

/**
 * 运行常量
 *
 */
public class MRPRuntimeConsts {

	/**
	 * 本 JVM 的节点 id
	 */
	public static final String NODE_ID = ManagementFactory.getRuntimeMXBean().getName();
}
