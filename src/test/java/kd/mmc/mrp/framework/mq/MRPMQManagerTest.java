/*
 * JUnit tests of MRPMQManager's local, in-memory MQ and Redis paths. They use SquareEvent as the
 * calculation and an OnResponse that records the manager's remaining count after each response.
 * Distributed mode and timeout come from system properties set before start, because CalEnv reads
 * configuration only when constructed. tearDown clears those properties and deletes the calc queue
 * the round-trip test adds, so tests do not leak into each other. CalcNode and answer play the
 * remote node, and whileWaiting fires an action once the test thread sits in a timed wait.
 */
package kd.mmc.mrp.framework.mq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.redis.JedisClient;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPMQManagerTest {

	/**
	 * 求值的平方，值为负时失败
	 */
	static class SquareEvent extends MRPEvent {

		private static final long serialVersionUID = 1L;

		final int value;
		/**
		 * mqModeRoundTrip reads result from the published object itself, which works because the
		 * in-memory stub queue passes objects without serializing them. redisModeRoundTrip gets
		 * decoded copies, so it checks only remains.
		 */
		int result;

		SquareEvent(String mrpContextId, int value) {
			super(mrpContextId);
			this.value = value;
		}

		@Override
		public void resolve() {
			// The message "negative -2" and this method as the top stack frame are exactly what
			// localModeFailureThrowsItsMessageAndStack asserts.
			if (value < 0) {
				throw new IllegalArgumentException("negative " + value);
			}
			// Values above 46340 would overflow int; the tests use 1 to 4.
			result = value * value;
		}
	}

	/**
	 * 在计算队列上扮演远端计算节点
	 */
	public static class CalcNode implements MessageConsumer {

		/**
		 * Created by the stub QueueManager through reflection, so CalcNode must stay public with a
		 * no-argument constructor. It runs on the queue's consumer thread.
		 */
		@Override
		public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
			answer((MRPEvent) message);
		}
	}

	/**
	 * Does what a remote node does: it resolves the event, marks it successful and publishes it
	 * back through the manager registered under its manager id. An exception from resolve
	 * propagates, and no response is sent.
	 */
	static void answer(MRPEvent event) {
		event.resolve();
		event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, true);
		((MRPMQManager) MRPCalcManager.getEventManager(event.getEventManagerId())).publishControlEvent(event);
	}

	/**
	 * Bounds every test at 30 seconds, so a response that never arrives fails the test instead of
	 * hanging it.
	 */
	@Rule
	public final Timeout timeout = Timeout.seconds(30);

	/**
	 * Set by start so tests can register the control queue on, and check the stop flag of, the
	 * same env the manager uses.
	 */
	private CalEnv env;
	/**
	 * 每个响应后的剩余事件数
	 */
	private final List<Integer> remains = new Vector<>();

	/**
	 * Builds a fresh CalEnv, so properties set before this call take effect. Responses may arrive
	 * on consumer threads, hence the Vector for remains.
	 */
	private MRPMQManager start(String contextId) {
		env = new CalEnv(contextId);
		MRPMQManager manager = new MRPMQManager(env, null);
		manager.setOnResponse(new OnResponse() {
			@Override
			public void response(MRPEvent event) {
				// Asks the manager, not the event, for the count at the moment each response is
				// handled.
				remains.add(manager.getRemainEvtCount(event.getEventId()));
			}
		});
		return manager;
	}

	/**
	 * 当前线程等待响应时，在另一线程执行
	 */
	private static void whileWaiting(Runnable action) {
		// Spins until the caller enters TIMED_WAITING, taken as being inside wait4Response, then
		// runs the action on the new thread.
		Thread waiter = Thread.currentThread();
		new Thread(() -> {
			while (waiter.getState() != Thread.State.TIMED_WAITING) {
				Thread.yield();
			}
			action.run();
		}).start();
	}

	@After
	public void tearDown() {
		// Restores defaults for the next test's CalEnv: local mode and a 600-second timeout.
		for (String key : new String[] { "mmc.mrp.distributionMode", "mmc.mrp.ctrlQueueType", "mmc.mrp.mqTimeout", "mmc.mrp.redisConsumer.register" }) {
			System.clearProperty(key);
		}
		// Stops the CalcNode consumer thread and drops leftover messages; when no such queue
		// exists, remove simply returns false.
		DynamicQueueManagerFactory.get("").deleteQueue("");
	}

	@Test
	public void localModeAnswersEveryEvent() {
		MRPMQManager manager = start("ctx-local");
		SquareEvent a = new SquareEvent("ctx-local", 3);
		SquareEvent b = new SquareEvent("ctx-local", 4);
		manager.publishCalcEvent(a);
		manager.publishCalcEvent(b);
		manager.wait4Response();
		assertEquals(9, a.result);
		assertEquals(16, b.result);
		// Expects each event to be answered before the next publish, so the count is 0 both times.
		assertEquals(Arrays.asList(0, 0), remains);
		// Expects wait4Response to unregister the manager once everything is answered.
		assertNull(MRPCalcManager.getEventManager(manager.getId()));
	}

	@Test
	public void localModeFailureThrowsItsMessageAndStack() {
		MRPMQManager manager = start("ctx-fail");
		manager.publishCalcEvent(new SquareEvent("ctx-fail", -2));
		KDBizException e = assertThrows(KDBizException.class, manager::wait4Response);
		assertEquals("negative -2", e.getMessage());
		// Expects the event's own frames, with SquareEvent.resolve on top, to be carried into the
		// thrown exception.
		assertEquals(SquareEvent.class.getName(), e.getStackTrace()[0].getClassName());
		assertEquals("resolve", e.getStackTrace()[0].getMethodName());
	}

	@Test
	public void mqModeRoundTrip() {
		// Set before start, since CalEnv reads configuration only in its constructor.
		System.setProperty("mmc.mrp.distributionMode", "true");
		MRPMQManager manager = start("ctx-mq");
		manager.registControlQueue(env, MRPControlConsumer.class);
		SquareEvent a = new SquareEvent("ctx-mq", 3);
		SquareEvent b = new SquareEvent("ctx-mq", 4);
		// Events are published before the calc queue has a consumer. The stub keeps one message
		// queue per real name, so they wait there until the CalcNode consumer starts taking them.
		manager.publishCalcEvent(a);
		manager.publishCalcEvent(b);
		QueueDef calcQueue = new QueueDef();
		calcQueue.setName("");
		ConsumerDef calcNode = new ConsumerDef();
		calcNode.setClassName(CalcNode.class.getName());
		calcQueue.setConsumers(Collections.singletonList(calcNode));
		DynamicQueueManagerFactory.get("").add(calcQueue, true);
		manager.wait4Response();
		assertEquals(9, a.result);
		assertEquals(16, b.result);
		// [1, 0]: after the first response one event is still outstanding, and after the second
		// none.
		assertEquals(Arrays.asList(1, 0), remains);

		// Expects the control queue, named from this JVM's node id and the context id, to lose
		// both its consumer and its definition.
		manager.destroyMRPControllerMQ("ctx-mq");
		String ctrlQueue = QueueManager.getRealQueueName("", MRPRuntimeConsts.NODE_ID + ".ctx-mq");
		assertFalse(QueueManager.getConsumers().containsKey(ctrlQueue));
		assertNull(QueueManager.getQueueDefWithRealQueueName("", ctrlQueue));
	}

	@Test
	public void mqModeWaitTimesOut() {
		System.setProperty("mmc.mrp.distributionMode", "true");
		// One-second timeout with no calc node consuming, so no response can arrive and
		// wait4Response should give up with the message checked below.
		System.setProperty("mmc.mrp.mqTimeout", "1");
		MRPMQManager manager = start("ctx-timeout");
		manager.publishCalcEvent(new SquareEvent("ctx-timeout", 1));
		RuntimeException e = assertThrows(RuntimeException.class, manager::wait4Response);
		assertEquals("MRPMQManager-wait-timeout", e.getMessage());
	}

	@Test
	public void mqModeStopAndFailWhileWaiting() {
		System.setProperty("mmc.mrp.distributionMode", "true");
		MRPMQManager manager = start("ctx-stop");
		manager.publishCalcEvent(new SquareEvent("ctx-stop", 1));
		// Called from another thread while the test thread waits. Expects the wait to end with
		// MRPManuStopException and env to be stopped too.
		whileWaiting(manager::markManuTerminated);
		assertThrows(MRPManuStopException.class, manager::wait4Response);
		assertThrows(MRPManuStopException.class, env::testEnvStatus);

		StackTraceElement[] details = { new StackTraceElement("Calc", "run", "Calc.java", 7) };
		manager.publishCalcEvent(new SquareEvent("ctx-stop", 2));
		whileWaiting(() -> manager.markFailed(details, "msg"));
		// MRPManuStopException is itself a KDBizException, so the message and stack assertions are
		// what show markFailed's details won over the earlier stop.
		KDBizException e = assertThrows(KDBizException.class, manager::wait4Response);
		assertEquals("msg", e.getMessage());
		assertArrayEquals(details, e.getStackTrace());
	}

	@Test
	public void mqModeFailureReachesEveryThread() throws InterruptedException {
		System.setProperty("mmc.mrp.distributionMode", "true");
		MRPMQManager manager = start("ctx-threads");
		SquareEvent a = new SquareEvent("ctx-threads", 1);
		SquareEvent b = new SquareEvent("ctx-threads", 2);
		SquareEvent c = new SquareEvent("ctx-threads", 3);
		List<Exception> errors = new Vector<>();
		Thread other = new Thread(() -> {
			manager.publishCalcEvent(b);
			try {
				manager.wait4Response();
			} catch (RuntimeException e) {
				errors.add(e);
			}
		});
		manager.publishCalcEvent(a);
		other.start();
		// Proceeds only once the other thread is in its timed wait with b outstanding.
		while (other.getState() != Thread.State.TIMED_WAITING) {
			Thread.yield();
		}
		// Calling onMessage directly plays the control consumer. The main thread's wait is
		// expected to return once a is answered, even though b is still outstanding.
		manager.onMessage(a);
		manager.wait4Response();
		manager.publishCalcEvent(c);
		// Reports b as failed the way MRPCalcWorker.resolveAlone does after a throw; b's resolve
		// never runs.
		b.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, false);
		b.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL, "bad");
		manager.onMessage(b);
		other.join();
		assertEquals("bad", errors.get(0).getMessage());
		// c was published before the failure and is answered after it, yet the next wait on the
		// main thread is still expected to throw the same message.
		manager.onMessage(c);
		assertEquals("bad", assertThrows(KDBizException.class, manager::wait4Response).getMessage());
	}

	@Test
	public void redisModeRoundTrip() {
		System.setProperty("mmc.mrp.distributionMode", "true");
		System.setProperty("mmc.mrp.ctrlQueueType", "BY_REDIS");
		System.setProperty("mmc.mrp.redisConsumer.register", "true");
		MRPMQManager manager = start("ctx-redis");
		// The test reads the calc queue straight from Redis, acting as the node itself, so it
		// needs a reachable Redis server.
		try (JedisClient client = MRPCacheManager.getDStore("ctx-redis").getJedis()) {
			// Clears leftovers from earlier runs before publishing.
			client.del("");
			manager.publishCalcEvent(new SquareEvent("ctx-redis", 3));
			manager.publishCalcEvent(new SquareEvent("ctx-redis", 4));
			for (int i = 0; i < 2; i++) {
				// brpop waits up to 1 second and returns the key and the value, and get(1) is the
				// value. ISO-8859-1 turns each char into one byte of the same value, giving back
				// the bytes decode needs.
				MRPEvent event = (MRPEvent) MRPRedisStore.decode(client.brpop(1, "").get(1).getBytes(StandardCharsets.ISO_8859_1));
				assertNotNull(event.getCtx());
				answer(event);
			}
		}
		// The control consumer is registered only after both answers were sent, and both responses
		// are still expected to be delivered.
		manager.registControlQueue(env, MRPControlConsumer.class);
		manager.wait4Response();
		assertEquals(Arrays.asList(1, 0), remains);
		manager.destroyMRPControllerMQ("ctx-redis");
	}
}
