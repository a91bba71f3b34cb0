// Example caller of MRPMQManager: each argument is material:demand:stock; prints each material's net requirement.
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.mq.MRPMQManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * Reads arguments such as steel:10:4 and prints one net line per argument, in argument order, once
 * wait4Response has returned.
 */
public class MRPMQExample {

	/**
	 * 计算一个物料的净需求
	 */
	static class NetRequirementEvent extends MRPEvent {

		private static final long serialVersionUID = 1L;

		final String material;
		final long demand;
		final long stock;
		/**
		 * Stays 0 until resolve runs; main reads it only after wait4Response returns.
		 */
		long net;

		NetRequirementEvent(String mrpContextId, String material, long demand, long stock) {
			super(mrpContextId);
			this.material = material;
			this.demand = demand;
			this.stock = stock;
		}

		@Override
		public void resolve() {
			// A negative input throws instead of giving a net; the local-mode test expects
			// wait4Response to raise this as KDBizException, which main catches before exiting
			// with status 1.
			if (demand < 0 || stock < 0) {
				throw new IllegalArgumentException("negative demand or stock of " + material);
			}
			// Worked example: demand 10 and stock 4 give 6, while demand 5 and stock 8 give max(0,
			// -3) = 0. Both inputs are non-negative here, so the subtraction cannot overflow.
			net = Math.max(0, demand - stock);
		}
	}

	public static void main(String[] args) {
		CalEnv env = new CalEnv("example");
		MRPMQManager manager = new MRPMQManager(env, null);
		List<NetRequirementEvent> events = new ArrayList<>();
		try {
			for (String arg : args) {
				// steel:10:4 splits into steel, 10 and 4. Fewer than three parts, or a non-numeric
				// quantity, throws out of main uncaught. Parts after the third are ignored.
				String[] parts = arg.split(":");
				NetRequirementEvent event = new NetRequirementEvent("example", parts[0], Long.parseLong(parts[1]), Long.parseLong(parts[2]));
				events.add(event);
				manager.publishCalcEvent(event);
			}
			manager.wait4Response();
		} catch (KDBizException e) {
			System.out.println("failed: " + e.getMessage());
			System.exit(1);
		}
		for (NetRequirementEvent event : events) {
			System.out.println(event.material + ": " + event.net);
		}
	}
}
