package com.torveza.newsongs;

final class EqualityUtils {

	private EqualityUtils() {
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	static boolean equal(Object a, Object b) {
		// Only a's equals is asked, so with an asymmetric equals the argument order decides.
		return a == b || (a != null && a.equals(b));
	}
}
