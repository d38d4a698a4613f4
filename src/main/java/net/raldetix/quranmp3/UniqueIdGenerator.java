package net.raldetix.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes for PendingIntents. The counter is seeded from the clock, so codes
 * issued after a process restart do not match PendingIntents the system still holds (with flags
 * 0 an old one would keep its stale extras).
 */
final class UniqueIdGenerator {

	private static final AtomicInteger counter =
			new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

	static int next() {
		return counter.incrementAndGet() & 0x7FFFFFFF;
	}
}
