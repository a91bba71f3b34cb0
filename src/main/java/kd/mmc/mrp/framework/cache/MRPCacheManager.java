package kd.mmc.mrp.framework.cache;

/**
 * 运算缓存
 *
 */
public class MRPCacheManager {

	/**
	 * 获取该 MRP 上下文的 Redis 存储
	 *
	 * @param mrpContextId
	 * @return
	 */
	public static MRPRedisStore getDStore(String mrpContextId) {
		return new MRPRedisStore();
	}
}
