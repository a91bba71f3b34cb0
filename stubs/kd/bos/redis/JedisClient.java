// Stand-in for the platform's type of this name: hands on to Jedis,
// at the address of the system property redis.url (default redis://localhost:6379).
package kd.bos.redis;

import java.net.URI;
import java.util.List;

import redis.clients.jedis.Jedis;

public class JedisClient implements AutoCloseable {

	private final Jedis jedis = new Jedis(URI.create(System.getProperty("redis.url", "redis://localhost:6379")));

	public long lpush(String key, String... values) {
		return jedis.lpush(key, values);
	}

	public List<String> brpop(int timeoutSeconds, String key) {
		return jedis.brpop(timeoutSeconds, key);
	}

	public long del(String key) {
		return jedis.del(key);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
