/*
 * Supplies Redis clients and turns objects into bytes and back with standard Java serialization;
 * decode reverses encode for Serializable values.
 */
package kd.mmc.mrp.framework.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kd.bos.redis.JedisClient;

/**
 * Redis 存储
 *
 */
public class MRPRedisStore {

	/**
	 * 获取一个 Redis 连接，用完关闭
	 */
	public JedisClient getJedis() {
		// Returns a new client on each call, which the caller must close, as the Redis test does
		// with try-with-resources.
		return new JedisClient();
	}

	/**
	 * Java 序列化
	 */
	public static byte[] encode(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			// Also reached when the value is not Serializable, since NotSerializableException is
			// an IOException; all failures surface unchecked.
			throw new IllegalStateException(e);
		}
		// Read only after the stream is closed, because closing flushes ObjectOutputStream's
		// internal buffer; reading inside the try could miss trailing bytes.
		return bytes.toByteArray();
	}

	/**
	 * Java 反序列化
	 */
	public static Object decode(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
