/*
 * Coordinates MRP calculation events between a calling thread and the workers that answer them.
 * Transport is a message queue, a Redis list, or an in-process reflective call when distribution
 * is off. A thread publishes events with publishCalcEvent, which records each under its thread id,
 * then blocks in wait4Response on a latch sized to its outstanding events. onMessage removes each
 * answered event, passes it to that thread's OnResponse and counts the latch down. A failed
 * response, markFailed or markManuTerminated sets shared error state and interrupts every waiting
 * thread, which then rethrows through throwError.
 */
package kd.mmc.mrp.framework.mq;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.redis.JedisClient;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.KDCloudLogRecorder;
import kd.mmc.mrp.integrate.KDCloudSysConfigProvider;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.sdk.annotation.SdkDeprecated;

/**
 * mq分发和响应的一些处理
 *
 */
public class MRPMQManager implements IMRPEventManager {
	
	private static Log logger = LogFactory.getLog(MRPMQManager.class);

	/**
	 * 上下文环境
	 */
	protected CalEnv ctx;

	/**
	 * 当前阻塞线程
	 */
	private final Set<Thread> waiters = ConcurrentHashMap.newKeySet(1);

	/**
	 * Set by a failed response or by markFailed and cleared only in destroyEvent once no thread
	 * has outstanding events; volatile because responder threads write it while callers read it.
	 */
	private volatile boolean failed = false;

	/**
	 * Random UUID stamped on every published event and used to unregister this manager from
	 * MRPCalcManager.
	 */
	private String id;
	/**
	 * Stack trace reported with a failure, applied to the KDBizException built in throwError.
	 */
	private volatile StackTraceElement[] errStack;
	private volatile String errMsg;
	/**
	 * 参与计算的事件
	 */
	private final Map<Long,Map<String,MRPEvent>> calEvents;

	/**
	 * One latch per waiting thread id, created in wait4Response and counted down by onMessage.
	 */
	private Map<Long, CountDownLatch> thread2Latch = new ConcurrentHashMap<>();

	/**
	 * Response handler per thread id, created lazily by getOnResponse when none was set.
	 */
	private Map<Long,OnResponse> resps = new ConcurrentHashMap<>();

	/**
	 * Log recorder wrapper captured on the publishing thread, keyed by event id, and handed to the
	 * handler when the response arrives on another thread.
	 */
	private Map<String, KDCloudLogRecorder.Wrapper> wrappers = new ConcurrentHashMap<>();

	/**
	 * Maps each registered event id to the thread that published it, so onMessage can find that
	 * thread's event map and latch.
	 */
	private Map<String,Long> evt2Thread = new ConcurrentHashMap<>();

	/**
	 * Refreshed by every incoming response; wait4Response measures idle time from it to decide
	 * whether to keep waiting.
	 */
	private Long lastResponseTime = -1L;
	private String typeName;
	private boolean isDistribute;
	private MessagePublisher publisher;
	/**
	 * Cached control publishers keyed by queue name; created only in distributed mode without
	 * Redis.
	 */
	private Map<String,MessagePublisher> controlPublisher;

	/**
	 * 构造函数
	 *
	 * @param env
	 * @param resolver
	 */
	@SdkDeprecated
	public MRPMQManager(CalEnv env, OnResponse resolver) {
		this.ctx = env;
		calEvents = new ConcurrentHashMap<>();
		this.id = UUID.randomUUID().toString();
		env.addService(IMRPEventManager.class,this);
		KDCloudSysConfigProvider sysConfigManager  = new KDCloudSysConfigProvider();
		sysConfigManager.load();
		typeName = (String) sysConfigManager.getCfgValue(EnvCfgItem.MRP_CTRL_QUEUE_TYPE);
		String isRegisterRedis = System.getProperty( "mmc.mrp.redisConsumer.register");
		// 如果环境变量开启消息存入redis,则使用redis
		if (!"true".equals(isRegisterRedis)) {
			typeName = "";
		}

		// When distribution is off, no publisher or control map is created and publishCalcEvent
		// runs each event in process.
		isDistribute = (boolean)sysConfigManager.getCfgValue(EnvCfgItem.USE_DISTRIBUTION_MODE);
		if (!isDistribute) {
			return;
		}

		if ("".equals(typeName)) {
			// 用于发布
			this.publisher =  MQFactory.get().createSimplePublisher("", "");

			// Filled lazily by getControlPublisher, one entry per control queue.
			this.controlPublisher = new ConcurrentHashMap<>(2);
			
		} else if ("BY_REDIS".equals(typeName)) {
			RequestContext rCtx = RequestContext.getOrCreate();
			String accountId = rCtx.getAccountId();
			String tenantId = rCtx.getTenantId();
			String debugTag = System.getProperty("mq.debug.queue.tag");
			// Only the control list's format arguments include this context id; the calc list's do
			// not.
			this.redis_control_queue_name = String.format("",accountId, tenantId, ctx.getMRPContextId(),debugTag);
			this.redis_calc_queue_name    = String.format("",accountId,tenantId,debugTag);
		}
	}

	// 获取默认的publisher
	private MessagePublisher getMessagePublisher() {
		return publisher;
	}

	private String getManuStop() {
		// throwError compares errMsg with this text to raise MRPManuStopException instead of a
		// business exception.
		return ResManager.loadKDString("已手工关闭。", "", "");
	}

	// 获取控制队列的publisher,用于发送控制消息（运行控制器）
	private MessagePublisher getControlPublisher(MRPEvent event) {
		String queueName = getControllerQueueName(event);
		// computeIfAbsent keeps one publisher per queue name across calls.
		return controlPublisher.computeIfAbsent(queueName, k->MQFactory.get().createSimplePublisher("", queueName));
	}
	
	/**
	 * 注册消息消费
	 *
	 * @param ctx
	 * @param clazz
	 */
	public void registControlQueue(IMRPEnvProvider ctx, Class<? extends MessageConsumer> clazz) {

		if (Instance.isLightWeightDeploy()) {
			return;
		}

		if (!isDistribute)
			return;

		if ("".equals(typeName)){
			String mrpContextId = ctx.getMRPContextId();
			List<ConsumerDef> consumers = new ArrayList<>();
			ConsumerDef consumer = new ConsumerDef();
			consumer.setClassName(clazz.getName());
			consumers.add(consumer);
			QueueDef queueDef = new QueueDef();
			queueDef.setAppid("");
			// Queue name is node id plus context id; destroyMRPControllerMQ rebuilds the same name
			// to delete it, so both must stay in step.
			String ctrlQueueName = "" + MRPRuntimeConsts.NODE_ID + "." + mrpContextId;
			queueDef.setName(ctrlQueueName);
			queueDef.setConsumers(consumers);
            DynamicQueueManager queueManager = DynamicQueueManagerFactory.get("");
			queueManager.add(queueDef, true);
		}else if ("BY_REDIS".equals(typeName)){
			registControlQueueByRedis(ctx,clazz);
		}

	}

	/**
	 * 用户手动取消后销毁mq队列消费者
	 *
	 * @param mrpContextId
	 */
	public void destroyMRPControllerMQ(String mrpContextId) {

		if (Instance.isLightWeightDeploy()) {
			return;
		}

		if (!isDistribute)
			return;

		if ("".equals(typeName)) {
			String queueName = "" + MRPRuntimeConsts.NODE_ID + "." + mrpContextId;
			// The consumer is looked up by the queue's real name so it can be stopped before the
			// queue is deleted.
			String key = "" + QueueManager.getRealQueueName("", queueName);
			Consumer consumer = null;
			if (QueueManager.getConsumers().containsKey(key)) {
				Object v = QueueManager.getConsumers().get(key);
				if (v instanceof Consumer) {
					consumer = (Consumer) v;
				}
			}
			if (consumer != null) {
				consumer.$$stop();
			}

			this.destroyPublisher(mrpContextId);

			logger.warn("mrprunner-clear-mq-queue-data, mrpctx: " + mrpContextId);
			DynamicQueueManager queueManager = DynamicQueueManagerFactory.get("");
			boolean isOk = queueManager.deleteQueue(queueName);
			logger.warn(String.format("mrprunner-clear-mq-queue-data, mrpctx: %s, deleteQueue isOk: %s", mrpContextId, isOk));
		} else if ("BY_REDIS".equals(typeName)) {
			destroyMRPControllerMQByRedis(mrpContextId);
		}

	}

	/**
	 * Closes the default publisher and every cached control publisher; after this,
	 * publishCalcEvent in MQ mode sends nothing, because the publisher is null.
	 */
	public void destroyPublisher(String mrpContextId){
		if (publisher!=null){
			publisher.close();
			publisher = null;
		}
		if (controlPublisher!=null){
			for (MessagePublisher value : controlPublisher.values()) {
				value.close();
			}
			controlPublisher.clear();
		}
	}

	private String getControllerQueueName(MRPEvent event) {
		// Addressed to the node that published the event, matching the name registControlQueue
		// uses for its consumer.
		return "" + event.getNodeId() + "." + event.getMrpContextId();
	}

	/**
	 * 等待响应并处理参与者结果
	 */
	public void wait4Response(){
		wait4Response(false);
	}

	/**
	 * @param onlyWait false则等待结束后销毁事件集
	 */
	public void wait4Response(boolean onlyWait) {
		
		Long tId = Thread.currentThread().getId();
		Map<String, MRPEvent> events = calEvents.get(tId);
		// A thread that registered no events has nothing to wait for.
		if(events == null) {
			return;
		}
		// A failure recorded before waiting is raised at once.
		if(isFailed())
			throwError(new RuntimeException(errMsg));
		CountDownLatch latch;
		// The latch is sized under the same lock onMessage uses to remove events, so its count
		// equals the events still unanswered at this moment.
		synchronized (events) {
			if (events.size()>0) {
				MRPEvent next = events.values().iterator().next();
				String nodeId = next.getNodeId();
				logger.info(String.format("PUB:MRPMQManager:nodeId:%s;wait:%d;eventName:%s;context:%s", nodeId, events.size(), next.getClass().getSimpleName(), next.getMrpContextId()));
			}
			latch = new CountDownLatch(events.size());
			thread2Latch.put(tId, latch);			
		}
		try {
			Long timeout =  (Long) ctx.getCfgValue(EnvCfgItem.MQ_TIMEOUT);
			waiters.add(Thread.currentThread());
			lastResponseTime = System.currentTimeMillis();

			// First wait uses the full configured timeout in seconds.
			boolean isWait = latch.await(timeout, TimeUnit.SECONDS);

			// Example: with timeout 60, the first await fails after 60s; if the last response came
			// 20s ago, idle 20000 is below 60000, so another 10s slice is waited. The loop ends
			// with isWait true when the latch reaches zero, or breaks out with isWait false once
			// idle reaches 60000, causing the timeout exception.
			keepWaiting:
			if(!isWait) {
				// 只要距最后一次响应未超过设置时长，就继续等待
				do {
					long idleMillis = System.currentTimeMillis() - lastResponseTime;
					if(idleMillis >= (timeout * 1000)){
						break keepWaiting;
					}
					
					isWait = latch.await(10, TimeUnit.SECONDS);
				} while(latch.getCount() != 0);
				isWait = true;
			}
			if (!isWait) {
				long remainEvtCnt = latch.getCount();
				logger.warn(String.format("MRPMQManager-wait-timeout-count:%s,context:%s", remainEvtCnt, ctx.getMRPContextId()));
				this.waiters.remove(Thread.currentThread());
				throw new RuntimeException("MRPMQManager-wait-timeout");
			}

			this.waiters.remove(Thread.currentThread());
		} catch (InterruptedException e) {
			this.waiters.remove(Thread.currentThread());
			// Interruption comes from failure or manual termination; throwError raises the
			// recorded error.
			throwError(e);
		} finally {
			// Cleanup runs even when an exception is thrown, unless the caller asked only to wait.
			if (onlyWait == false) {
				destroyEvent(tId);
				resps.remove(tId);
			}
		}
	}

	private void destroyEvent(Long tId) {
		this.calEvents.remove(tId);
		this.thread2Latch.remove(tId);
		// Shared failure state is reset and the manager unregistered only when the last thread's
		// events are gone.
		if (this.calEvents.isEmpty()) {
			this.failed = false;
			this.errMsg = null;
			this.errStack = null;
			MRPCalcManager.destroyEventManager(this.id);
			this.evt2Thread.clear();
		}
	}

	/**
	 * 发布计算事件
	 *
	 * @param event
	 */
	public void publishCalcEvent(MRPEvent event) {
		publishCalcEvent(event,true);
	}

	/**
	 * 发布计算事件
	 *
	 * @param event
	 */
	public void publishCalcEvent(MRPEvent event,boolean isDoRegist) {
		event.setEventManagerId(id);
		event.setPublishTime(System.currentTimeMillis());
		MessagePublisher publisher = this.getMessagePublisher();
		// 如果isDoRegist需要注册事件，则注册事件
		if (isDoRegist) {
			Long tId = Thread.currentThread().getId();
			// The event is registered before sending, under the calEvents lock that onMessage also
			// uses, so a fast response can still find its thread.
			synchronized (calEvents) {
				Map<String,MRPEvent> events = calEvents.computeIfAbsent(tId,k->new ConcurrentHashMap<>());
				events.put(event.getEventId(),event);
				evt2Thread.put(event.getEventId(), tId);
				wrappers.put(event.getEventId(),IMRPExecuteLogRecorder.LOCAL.get());
			}

			// Registered by context id with MRPCalcManager each time an event is registered.
			MRPCalcManager.registEventManager(this.ctx.getMRPContextId(), this);
		}
		if(this.isDistribute){
			if ("".equals(typeName)){
				// Publisher is null after destroyPublisher, in which case the event is not sent.
				if (publisher!=null) {
					try(TraceSpan ts = Tracer.create("MRPMQManager.publishCalcEventByMQ","publishCalcEventByMQ")){
						publisher.publish(event);
					}
				}
			} else if ("BY_REDIS".equals(typeName)){
				try(TraceSpan ts = Tracer.create("MRPMQManager.publishCalcEventByRedis","publishCalcEventByRedis")){
					publishCalcEventByRedis(event);
				}
			}
		}else{
			try {
				this.waiters.add(Thread.currentThread());
				// Without distribution, the worker is called reflectively on this thread; the
				// thread sits in waiters meanwhile so a failure can interrupt it.
				Class<?> wcls = Class.forName("kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker");
				wcls.getMethod("resolveAlone", MRPEvent.class).invoke(null, event);
				this.waiters.remove(Thread.currentThread());
			} catch (Exception e) {
				this.waiters.remove(Thread.currentThread());
				throwError(e);
			}
		}
	}

	private void throwError(Exception e) {
		// The exception is stored in the thread cache whether or not anything is thrown.
		ThreadCache.put("exception",e);
		// With no failure and no message recorded, it returns without throwing.
		if(this.errMsg==null && !isFailed())
			return;

		if (StringUtils.equals(errMsg,getManuStop())){
			throw new MRPManuStopException();
		}
		// A business exception is raised with the reported message and, if present, the remote
		// stack.
		KDBizException error = new KDBizException(errMsg);
		if (this.errStack!=null){
			error.setStackTrace(errStack);
		}
		throw error;
	}

	/**
	 * 发布控制事件
	 */
	public void publishControlEvent(MRPEvent event){
		if ("".equals(typeName)) {
			String queueName = getControllerQueueName(event);
			String queueRealName = QueueManager.getRealQueueName("",queueName);
			QueueDef def = QueueManager.getQueueDefWithRealQueueName("",queueRealName);
			// The control queue definition is registered on first use before publishing to it.
			if (def==null){
				QueueDef queueDef = new QueueDef();
				queueDef.setAppid("");
				queueDef.setName(queueName);
				QueueManager.add("",queueDef,false);
			}
			MessagePublisher publisher = getControlPublisher(event);
			publisher.publish(event);
		} else if ("BY_REDIS".equals(typeName)){
			publishControlEventByRedis(event);
		}
	}


	@Override
	public void onMessage(MRPEvent event) {

		// Refreshed even for unknown events, which extends the idle window in wait4Response.
		lastResponseTime = System.currentTimeMillis();
		Long tId = this.evt2Thread.get(event.getEventId());
		Map<String,MRPEvent> events;
		synchronized (calEvents) {
			events = tId == null ? null : this.calEvents.get(tId);
		}
		// Responses whose event id is not registered, for example after destroyEvent, are ignored.
		if (events == null) {
			return;
		}
		synchronized (events) {
			// Removal makes a duplicate response a no-op, because the second lookup returns null.
			MRPEvent mrpEvent = events.remove(event.getEventId());
			if (mrpEvent != null) {
				String nodeId = mrpEvent.getNodeId();
				String eventId = mrpEvent.getEventId();
				logger.info(String.format("REC:MRPMQManager:nodeId:%s;eventId:%s;failed:%s;eventSize:%d;eventName:%s;context:%s", nodeId, eventId, String.valueOf(failed), events.size(), mrpEvent.getClass().getSimpleName(), mrpEvent.getMrpContextId()));
				// Once failed, later responses are only removed and never dispatched or counted.
				if (!this.failed) {
					// Failure is read from the service-ok parameter as text: only a
					// case-insensitive "FALSE" counts, so null or any other value means success.
					this.failed = "FALSE".equalsIgnoreCase(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_SERVICE_OK)));
					if (this.failed) {
						this.errMsg = (String) event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL);
						String exception = (String) event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION);
						if (exception != null) {
							// The remote stack arrives as a JSON array of stack frames.
							this.errStack = JSON.parseArray(exception, StackTraceElement.class).toArray(new StackTraceElement[] {});
						}
						// 中断调用线程
						this.interrupt();

					}
					event.setFailed(this.failed);
					//剩余事件数回传
					event.setRemainEvtCnt(events.size());
					// Resolver and sub-step index come from the registered original event.
					event.setResponseResolver(mrpEvent.getResponseResolver());
					event.setSubStepIdx(mrpEvent.getSubStepIdx());
					OnResponse resp = getOnResponse(tId);

					//log的线程恢复
					resp.setLogWrapper(wrappers.remove(event.getEventId()));

					resp.response(event);
					CountDownLatch latch = thread2Latch.get(tId);
					// A failed response does not count down; the waiter is woken by interrupt
					// instead.
					if(latch != null && !this.failed)
						latch.countDown();
				}				
			}
		}
	}

	/**
	 * 中断等待线程
	 */
    private void interrupt() {
        // Interrupts every thread currently blocked in wait4Response or an in-process call.
        for (Thread waiter : this.waiters) {
            waiter.interrupt();
        }
    }

	@Override
	public int getRemainEvtCount(String eventId) {
		// Returns the outstanding count of the thread that published the given event.
		Long tId = this.evt2Thread.get(eventId);
		Map<String, MRPEvent> events;
		synchronized (calEvents) {
			events = this.calEvents.get(tId);
		}
		synchronized (events) {
			return events.size();
		}
	}

	/**
	 * 标记过程失败
	 *
	 * @param detailMsg
	 */
	@Override
	public void markFailed(StackTraceElement[] details,Object detailMsg) {
		// Logged with a new Throwable so the caller's stack is recorded.
		logger.warn("mrprunner-failed-mark",new Throwable("mrprunner-failed-mark"));
		this.failed = true;
		// A null or empty stack keeps any stack already recorded.
		if (details!=null && details.length>0){
			this.errStack = details;
		}
		if (detailMsg!=null)
			this.errMsg = detailMsg.toString();
		this.interrupt();
	}

	@Override
	public void markManuTerminated() {
		// failed is not set; the manual-stop message alone makes throwError raise
		// MRPManuStopException.
		this.errMsg = getManuStop();
		this.ctx.setShutdown();
		this.interrupt();
	}


	/**
	 * 获取功能id
	 *
	 * @return
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * 设置响应类
	 * 
	 * @param response
	 */
	public void setOnResponse(OnResponse response) {
		Long tId = Thread.currentThread().getId();
		resps.put(tId, response);
	}
	
	/**
	 * 获取响应类
	 * 
	 * @return
	 */
	@Override
	public OnResponse getOnResponse() {
		Long tId = Thread.currentThread().getId();
		synchronized (this) {
			return getOnResponse(tId);
		}
	}

	private OnResponse getOnResponse(Long tId) {
		OnResponse o = resps.get(tId);
		if(o == null) {
			// Default handler built with a fresh log recorder and stored for later calls from the
			// same thread.
			o = new DefaultOnResponse(ctx, ctx.createLogRecorder());
			resps.put(tId, o);
		}
		return o;
	}

	/**
	 * 获取错误栈
	 *
	 * @return
	 */
	public StackTraceElement[] getErrStack() {
		return errStack;
	}

	/**
	 * 获取消息
	 *
	 * @return
	 */
	public String getErrMsg() {
		return errMsg;
	}

	@Override
	public boolean isFailed() {
		return failed;
	}

	/***************** 以上为MQ的消息模式 *****************/

	public static MessageAcker REDIS_EMPTY_ACKER = new MessageAcker() {
		// Nothing to acknowledge: brpop has already removed the message from the Redis list.
		@Override
		public void ack(String id) {
			
		}
		@Override
		public void deny(String id) {
			
		}
		@Override
		public void discard(String id) {
			
		}
	};
	
	private String redis_control_queue_name;
	private String redis_calc_queue_name;
	
	/**
	 * Guards a single Redis listener per manager and signals it to stop.
	 */
	private AtomicBoolean isStarted = new AtomicBoolean();
	
	private void publishCalcEventByRedis(MRPEvent event) {
		//计算事件携带当前请求上下文
		event.setCtx(RequestContext.getOrCreate());
		// Bytes are carried as an ISO-8859-1 string, one char per byte, so the listener's
		// getBytes("iso8859-1") restores them exactly; lpush with brpop gives FIFO order.
		try (JedisClient client = MRPCacheManager.getDStore(ctx.getMRPContextId()).getJedis()) {
            client.lpush(redis_calc_queue_name,new String(MRPRedisStore.encode(event),"iso8859-1"));
        } catch (UnsupportedEncodingException e) {
		    throw new RuntimeException(e);
        }
	}
	
	private void publishControlEventByRedis(MRPEvent event) {
		//控制事件不携带上下文
		event.setCtx(null);
		try (JedisClient client = MRPCacheManager.getDStore(ctx.getMRPContextId()).getJedis()) {
            client.lpush(redis_control_queue_name, new String(MRPRedisStore.encode(event),"iso8859-1"));
        } catch (UnsupportedEncodingException e) {
		    throw new RuntimeException(e);
        }
	}
	
	private void registControlQueueByRedis(IMRPEnvProvider ctx, Class<? extends MessageConsumer> clazz) {
		// Only the first call starts a listener.
		if (!isStarted.compareAndSet(false, true)) {
			return;/*同一个mrpctx，调用了多次*/
		}
		
		final MessageConsumer consumer;
		try {
			consumer = clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			logger.error(e);
			throw new RuntimeException(e);
		}
		
		ThreadPools.executeOnceIncludeRequestContext("mrp-redis-control-event-manager", new Runnable() {
			@Override
			public void run() {
				// The outer loop opens a new client after any error, so the listener survives
				// connection failures.
				while (isStarted.get()) {
					//不管什么缘故，出任何的异常，都要保证线程不要被停止。
					try(JedisClient client = MRPCacheManager.getDStore(ctx.getMRPContextId()).getJedis()) {
						while (isStarted.get()) {
							//每次监听之前测试一下环境状态，决定是否终止。
							ctx.testEnvStatus();
							// Blocks up to 10 seconds; element 0 is the list name and element 1
							// the encoded event.
							List<String> cmds = client.brpop(10,redis_control_queue_name);
							if (cmds==null){
								/*超时*/
								continue;
							}
							MRPEvent event;
							try {
								event = (MRPEvent)MRPRedisStore.decode(cmds.get(1).getBytes("iso8859-1"));
							} catch (UnsupportedEncodingException e) {
								logger.error(e);
								continue;
							}
							// The empty acker is passed because Redis needs no acknowledgement.
							consumer.onMessage(event, event.getEventId(), true, REDIS_EMPTY_ACKER);
						}
					}catch (Throwable throwable) {
						logger.error("mrprunner-redis-control-listening-failed.",throwable);
					}
				}
			}
		});
	}
	
	private void destroyMRPControllerMQByRedis(String mrpContextId) {
		// The listener exits at its next check, at most one 10-second brpop later; deleting the
		// list drops unread control events.
		isStarted.set(false);
		try (JedisClient client = MRPCacheManager.getDStore(ctx.getMRPContextId()).getJedis()) {
            client.del(redis_control_queue_name);
        } 
	}
	

}
