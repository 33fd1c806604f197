// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library. The service's achievements live in memory: any id is accepted, and an id's state is
// created locked at 0 % the first time it is defined or used. Callbacks run synchronously on the
// calling thread, and never fail.
package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Achievement {

	public abstract static class ListCB {
		public abstract void onSuccess(List<Achievement> achievements);

		public void onFailure(final String exceptionMessage) {
		}
	}

	public abstract static class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);

		public void onFailure(final String exceptionMessage) {
		}
	}

	public abstract static class UpdateProgressionCB {
		public abstract void onSuccess(boolean complete);

		public void onFailure(final String exceptionMessage) {
		}
	}

	/** Service-side state of one achievement. */
	private static final class State {
		boolean unlocked;
		float percent;
	}

	private static final Object LOCK = new Object();

	/** id -> state, in the order ids became known. */
	private static final Map<String, State> SERVICE = new LinkedHashMap<String, State>();

	/** Ids of every unlock() call, in order (repeats included). */
	public static final List<String> unlockRequests = new CopyOnWriteArrayList<String>();

	/** Snapshot of the service state when this object was made or last changed through it. */
	public boolean isUnlocked;
	public float percentComplete;

	private final String resourceID;

	public Achievement(final String resourceID) {
		this.resourceID = resourceID;
		synchronized (LOCK) {
			final State s = state(resourceID);
			isUnlocked = s.unlocked;
			percentComplete = s.percent;
		}
	}

	public String resourceID() {
		return resourceID;
	}

	public void unlock(final UnlockCB cb) {
		unlockRequests.add(resourceID);
		final boolean newUnlock;
		synchronized (LOCK) {
			final State s = state(resourceID);
			newUnlock = !s.unlocked;
			s.unlocked = true;
			s.percent = 100f;
		}
		isUnlocked = true;
		percentComplete = 100f;
		if (cb != null) {
			cb.onSuccess(newUnlock);
		}
	}

	/** Keeps the highest percent reported; 100 or more unlocks. */
	public void updateProgression(final float percent, final UpdateProgressionCB cb) {
		final boolean complete;
		synchronized (LOCK) {
			final State s = state(resourceID);
			if (percent > s.percent) {
				s.percent = Math.min(percent, 100f);
			}
			if (s.percent >= 100f) {
				s.unlocked = true;
			}
			complete = s.unlocked;
			isUnlocked = s.unlocked;
			percentComplete = s.percent;
		}
		if (cb != null) {
			cb.onSuccess(complete);
		}
	}

	/** Every achievement the service knows, as fresh snapshots. */
	public static void list(final ListCB cb) {
		final List<Achievement> result = new ArrayList<Achievement>();
		synchronized (LOCK) {
			for (String id : new ArrayList<String>(SERVICE.keySet())) {
				result.add(new Achievement(id));
			}
		}
		if (cb != null) {
			cb.onSuccess(result);
		}
	}

	// --- test hooks ---

	/**
	 * Configures the service with achievements. Each entry is an id, or a "threshold:id" resource
	 * entry (the part after the last ':' is taken). Known ids keep their state.
	 */
	public static void define(final String... entries) {
		if (entries == null) {
			return;
		}
		synchronized (LOCK) {
			for (String e : entries) {
				if (e == null) {
					continue;
				}
				final String id = e.substring(e.lastIndexOf(':') + 1).trim();
				if (id.length() > 0) {
					state(id);
				}
			}
		}
	}

	public static boolean isUnlocked(final String id) {
		synchronized (LOCK) {
			final State s = SERVICE.get(id);
			return s != null && s.unlocked;
		}
	}

	/** Percent complete of id, 0 when unknown. */
	public static float getPercent(final String id) {
		synchronized (LOCK) {
			final State s = SERVICE.get(id);
			return s == null ? 0f : s.percent;
		}
	}

	/** All ids the service knows, in the order they became known. */
	public static List<String> getKnownIds() {
		synchronized (LOCK) {
			return new ArrayList<String>(SERVICE.keySet());
		}
	}

	/** Ids currently unlocked. */
	public static List<String> getUnlockedIds() {
		final List<String> ids = new ArrayList<String>();
		synchronized (LOCK) {
			for (Map.Entry<String, State> en : SERVICE.entrySet()) {
				if (en.getValue().unlocked) {
					ids.add(en.getKey());
				}
			}
		}
		return ids;
	}

	/** Forgets every achievement and request. */
	public static void reset() {
		synchronized (LOCK) {
			SERVICE.clear();
		}
		unlockRequests.clear();
	}

	// caller holds LOCK
	private static State state(final String id) {
		State s = SERVICE.get(id);
		if (s == null) {
			s = new State();
			SERVICE.put(id, s);
		}
		return s;
	}
}
