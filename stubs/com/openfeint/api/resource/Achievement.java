// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library. The service's achievements live in memory: it is configured with the achievement ids
// the game uses (CONFIGURED), each starting locked at 0 %. Callbacks run synchronously on the
// calling thread and answer from that state; an id the service does not know fails.
package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

	/**
	 * The achievements the service is configured with: those of the app's resource arrays
	 * (res/values/arrays.xml) and those the app names in its code.
	 */
	private static final String[] CONFIGURED = {
		"1000001", "1000002", "1000003", "1000004", // score_id_in_game
		"1000101", "1000102", "1000103", "1000104", // score_id_total
		"1000201", "1000202", "1000203", // yahtzee_count_total
		"1000301", "1000302", "1000303", // three_of_a_kind_count_total
		"1000401", "1000402", "1000403", // four_of_a_kind_count_total
		"1000501", "1000502", "1000503", // full_house_count_total
		"1000601", "1000602", "1000603", // small_straight_count_total
		"1000701", "1000702", "1000703", // large_straight_count_total
		"1000801", "1000802", "1000803", "1000804", "1000805", "1000806", // dice_count
		"1367602", "1367632", "1367622", "1367612", "1384822", "1360002", // named in the code
	};

	/** Service-side state of one achievement. */
	private static final class State {
		boolean unlocked;
		float percent;
	}

	/** id -> state, in configuration order. */
	private static final Map<String, State> SERVICE = new LinkedHashMap<String, State>();

	static {
		reset();
	}

	/** Snapshot of the service state when this object was made or last changed through it. */
	public boolean isUnlocked;
	public float percentComplete;

	private final String resourceID;

	public Achievement(final String resourceID) {
		this.resourceID = resourceID;
		synchronized (SERVICE) {
			final State s = SERVICE.get(resourceID);
			isUnlocked = s != null && s.unlocked;
			percentComplete = s == null ? 0f : s.percent;
		}
	}

	public String resourceID() {
		return resourceID;
	}

	public void unlock(final UnlockCB cb) {
		final Boolean newUnlock;
		synchronized (SERVICE) {
			final State s = SERVICE.get(resourceID);
			newUnlock = s == null ? null : !s.unlocked;
			if (s != null) {
				s.unlocked = true;
				s.percent = 100f;
				isUnlocked = true;
				percentComplete = 100f;
			}
		}
		if (cb != null) {
			if (newUnlock == null) {
				cb.onFailure("unknown achievement " + resourceID);
			} else {
				cb.onSuccess(newUnlock);
			}
		}
	}

	/** Keeps the highest percent reported; 100 or more unlocks. */
	public void updateProgression(final float percent, final UpdateProgressionCB cb) {
		final Boolean complete;
		synchronized (SERVICE) {
			final State s = SERVICE.get(resourceID);
			if (s != null) {
				s.percent = Math.max(s.percent, Math.min(percent, 100f));
				s.unlocked |= s.percent >= 100f;
				isUnlocked = s.unlocked;
				percentComplete = s.percent;
			}
			complete = s == null ? null : s.unlocked;
		}
		if (cb != null) {
			if (complete == null) {
				cb.onFailure("unknown achievement " + resourceID);
			} else {
				cb.onSuccess(complete);
			}
		}
	}

	/** Every configured achievement, as fresh snapshots. */
	public static void list(final ListCB cb) {
		final List<Achievement> result = new ArrayList<Achievement>();
		for (String id : CONFIGURED) {
			result.add(new Achievement(id));
		}
		if (cb != null) {
			cb.onSuccess(result);
		}
	}

	// --- test hooks ---

	public static boolean isUnlocked(final String id) {
		return new Achievement(id).isUnlocked;
	}

	/** Percent complete of id, 0 when unknown. */
	public static float getPercent(final String id) {
		return new Achievement(id).percentComplete;
	}

	/** Locks every configured achievement at 0 %. */
	public static void reset() {
		synchronized (SERVICE) {
			SERVICE.clear();
			for (String id : CONFIGURED) {
				SERVICE.put(id, new State());
			}
		}
	}
}
