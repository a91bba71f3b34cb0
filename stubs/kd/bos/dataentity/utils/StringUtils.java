// Stand-in for the platform's type of this name.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}
}
