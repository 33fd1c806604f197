// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library. The service is configured with the game's leaderboard (CONFIGURED); submitted scores
// are kept in memory per leaderboard. Callbacks run synchronously on the calling thread.
package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboard {

	public abstract static class GetUserScoreCB {
		/** score is null when the user has no score on this leaderboard. */
		public abstract void onSuccess(Score score);

		public void onFailure(final String exceptionMessage) {
		}
	}

	/** The leaderboards the service is configured with: the one the app names in its code. */
	private static final String[] CONFIGURED = {"962706"};

	/** leaderboard id -> submitted scores, in order. */
	private static final Map<String, List<Score>> SCORES = new HashMap<String, List<Score>>();

	static {
		reset();
	}

	private final String resourceID;

	public Leaderboard(final String resourceID) {
		this.resourceID = resourceID;
	}

	public String resourceID() {
		return resourceID;
	}

	/** Answers the user's best score here (matched by resourceID), or null. */
	public void getUserScore(final User user, final GetUserScoreCB cb) {
		Score best = null;
		synchronized (SCORES) {
			final List<Score> list = SCORES.get(resourceID);
			if (list == null) {
				cb.onFailure("unknown leaderboard " + resourceID);
				return;
			}
			for (Score s : list) {
				if (user != null && sameUser(s.user, user) && (best == null || s.score > best.score)) {
					best = s;
				}
			}
		}
		cb.onSuccess(best);
	}

	/** Records a score; true when it beats the user's best here, null for an unknown leaderboard. */
	static Boolean record(final String leaderboardId, final Score score) {
		synchronized (SCORES) {
			final List<Score> list = SCORES.get(leaderboardId);
			if (list == null) {
				return null;
			}
			boolean best = true;
			for (Score s : list) {
				best &= !sameUser(s.user, score.user) || s.score < score.score;
			}
			list.add(score);
			return best;
		}
	}

	private static boolean sameUser(final User a, final User b) {
		return a == b || (a != null && b != null && a.resourceID().equals(b.resourceID()));
	}

	// --- test hooks ---

	/** The score values submitted to a leaderboard, in order. */
	public static List<Long> getSubmittedScores(final String leaderboardId) {
		final List<Long> values = new ArrayList<Long>();
		synchronized (SCORES) {
			for (Score s : SCORES.get(leaderboardId)) {
				values.add(s.score);
			}
		}
		return values;
	}

	/** Forgets every submitted score. */
	public static void reset() {
		synchronized (SCORES) {
			SCORES.clear();
			for (String id : CONFIGURED) {
				SCORES.put(id, new ArrayList<Score>());
			}
		}
	}
}
