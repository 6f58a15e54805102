// Stand-in for the host framework's debug log (the host can't be had here): prints to standard error.
package com.eq4096.up.debug;

public class debug {
	public static void out(String s) {
		System.err.println(s);
	}
}
