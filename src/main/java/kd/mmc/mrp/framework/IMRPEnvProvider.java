/*
 * Contract for a calculation environment: its context id and a stop check.
 */
package kd.mmc.mrp.framework;

/**
 * 运算环境
 *
 */
public interface IMRPEnvProvider {

	String getMRPContextId();

	/**
	 * 运算已关闭时抛出 MRPManuStopException
	 */
	void testEnvStatus();
}
