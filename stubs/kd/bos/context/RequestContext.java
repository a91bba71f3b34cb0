// Stand-in for the platform's type of this name: no sign-in fills its ids.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

	private String accountId;
	private String tenantId;

	public static RequestContext getOrCreate() {
		return CURRENT.get();
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTenantId() {
		return tenantId;
	}
}
