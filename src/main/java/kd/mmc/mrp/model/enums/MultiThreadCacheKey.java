/*
 * Keys for MRPEvent params: the success flag, the JSON stack trace and the failure message.
 */
package kd.mmc.mrp.model.enums;

/**
 * 事件参数的键
 *
 */
public enum MultiThreadCacheKey {
	KEY_SERVICE_OK, KEY_SERVICE_EXCEPTION, KEY_SERVICE_EXCEPTION_DETAIL
}
