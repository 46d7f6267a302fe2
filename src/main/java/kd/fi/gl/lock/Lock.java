package kd.fi.gl.lock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Non-blocking mutex per lock name, org and book type, held while the action runs.
 */
public final class Lock {

	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

	private Lock() {
	}

	/** Runs the action under the lock and returns true, or returns false at once when the lock is held. */
	public static boolean tryLock(long orgId, long bookTypeId, LockKey key, Runnable action) {
		String name = key.name() + '_' + orgId + '_' + bookTypeId;
		if (!HELD.add(name)) {
			return false;
		}
		try {
			action.run();
		} finally {
			HELD.remove(name);
		}
		return true;
	}
}
