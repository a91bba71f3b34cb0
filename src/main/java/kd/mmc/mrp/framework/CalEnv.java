/*
 * Holds one calculation's context id, a registry of services by type, configuration parsed from
 * system properties, and a stop flag. Configuration is loaded only in the constructor, so
 * properties changed later do not reach an existing CalEnv. setShutdown and testEnvStatus work as
 * a pair: once the flag is set, every later testEnvStatus throws MRPManuStopException, and nothing
 * in this class clears it.
 */
package kd.mmc.mrp.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.integrate.KDCloudLogRecorder;
import kd.mmc.mrp.integrate.KDCloudSysConfigProvider;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * 一次 MRP 运算的上下文环境
 *
 */
public class CalEnv implements IMRPEnvProvider {

	private final String mrpContextId;
	private final KDCloudSysConfigProvider cfgProvider = new KDCloudSysConfigProvider();
	private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
	/**
	 * volatile, so a stop set on one thread is seen by other threads calling testEnvStatus.
	 */
	private volatile boolean shutdown;

	public CalEnv(String mrpContextId) {
		this.mrpContextId = mrpContextId;
		cfgProvider.load();
	}

	@Override
	public String getMRPContextId() {
		return mrpContextId;
	}

	public Object getCfgValue(EnvCfgItem item) {
		return cfgProvider.getCfgValue(item);
	}

	public <T> void addService(Class<T> type, T service) {
		services.put(type, service);
	}

	public void setShutdown() {
		shutdown = true;
	}

	@Override
	public void testEnvStatus() {
		if (shutdown) {
			throw new MRPManuStopException();
		}
	}

	public IMRPExecuteLogRecorder createLogRecorder() {
		return new KDCloudLogRecorder(mrpContextId);
	}
}
