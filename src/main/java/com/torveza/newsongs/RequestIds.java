package com.torveza.newsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are never reused, so one PendingIntent never replaces another.
 */
final class RequestIds {

	/**
	 * It is held in memory, so it restarts in each process; the first id is 1001.
	 */
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private RequestIds() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
