/*
 * Business exception with a fixed message that CalEnv.testEnvStatus throws once CalEnv.setShutdown
 * has been called.
 */
package kd.mmc.mrp.exception;

import kd.bos.exception.KDBizException;

/**
 * 运算被手工终止
 *
 */
public class MRPManuStopException extends KDBizException {

	private static final long serialVersionUID = 1L;

	public MRPManuStopException() {
		super("已手工关闭。");
	}
}
