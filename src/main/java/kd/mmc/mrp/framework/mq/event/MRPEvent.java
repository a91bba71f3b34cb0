/*
 * Base for a unit of calculation that is serialized to calculation nodes and back. Each event gets
 * a random id and this JVM's node id when constructed. Subclasses keep their inputs and results in
 * their own fields and implement resolve, while the outcome of a run travels in params as a
 * success flag, a message and stack JSON. Manager id, publish time, failed flag, remaining count,
 * sub-step index and request context are set by callers. responseResolver is transient, so it is
 * null on a deserialized copy.
 */
package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.OnResponse;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 计算事件
 *
 */
public abstract class MRPEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned at construction and serialized, so copies that travel to a node and back keep the
	 * same id.
	 */
	private final String eventId = UUID.randomUUID().toString();
	/**
	 * 发布节点，响应发往其控制队列
	 */
	private final String nodeId = MRPRuntimeConsts.NODE_ID;
	private final String mrpContextId;
	/**
	 * A plain HashMap: its values must be Serializable for the event to serialize, and writers on
	 * several threads would need outside locking.
	 */
	private final Map<MultiThreadCacheKey, Object> params = new HashMap<>();
	private String eventManagerId;
	private long publishTime;
	private boolean failed;
	private int remainEvtCnt;
	private transient OnResponse responseResolver;
	private int subStepIdx;
	/**
	 * RequestContext is Serializable, so it travels with the event; the Redis test expects it to
	 * be set on published events.
	 */
	private RequestContext ctx;

	protected MRPEvent(String mrpContextId) {
		this.mrpContextId = mrpContextId;
	}

	/**
	 * 计算节点对事件的计算
	 */
	public abstract void resolve();

	public String getEventId() {
		return eventId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getMrpContextId() {
		return mrpContextId;
	}

	public Object getParam(MultiThreadCacheKey key) {
		return params.get(key);
	}

	public void setParam(MultiThreadCacheKey key, Object value) {
		params.put(key, value);
	}

	public String getEventManagerId() {
		return eventManagerId;
	}

	public void setEventManagerId(String eventManagerId) {
		this.eventManagerId = eventManagerId;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public int getRemainEvtCnt() {
		return remainEvtCnt;
	}

	public void setRemainEvtCnt(int remainEvtCnt) {
		this.remainEvtCnt = remainEvtCnt;
	}

	public OnResponse getResponseResolver() {
		return responseResolver;
	}

	public void setResponseResolver(OnResponse responseResolver) {
		this.responseResolver = responseResolver;
	}

	public int getSubStepIdx() {
		return subStepIdx;
	}

	public void setSubStepIdx(int subStepIdx) {
		this.subStepIdx = subStepIdx;
	}

	public RequestContext getCtx() {
		return ctx;
	}

	public void setCtx(RequestContext ctx) {
		this.ctx = ctx;
	}
}
