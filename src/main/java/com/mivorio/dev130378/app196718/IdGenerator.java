package com.mivorio.dev130378.app196718;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code.
 */
public class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
