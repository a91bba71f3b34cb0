// Stand-in for the platform's type of this name.
package kd.bos.instance;

public class Instance {

	public static boolean isLightWeightDeploy() {
		return Boolean.getBoolean("lightweightdeploy");
	}
}
