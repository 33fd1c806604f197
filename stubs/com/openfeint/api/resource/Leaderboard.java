// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library. Submitted scores are kept in memory per leaderboard id. Callbacks run synchronously on
// the calling thread, and never fail.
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

	private static final Map<String, List<Score>> SCORES = new HashMap<String, List<Score>>();

	private final String resourceID;

	public Leaderboard(final String resourceID) {
		this.resourceID = resourceID;
	}

	public String resourceID() {
		return resourceID;
	}

	/** Answers the user's best score here (matched by resourceID), or null. */
	public void getUserScore(final User user, final GetUserScoreCB cb) {
		final Score best = user == null ? null : bestOf(resourceID, user.resourceID());
		if (cb != null) {
			cb.onSuccess(best == null ? null : best.copy());
		}
	}

	/** Records a score; returns true when it beats the user's previous best here. */
	static boolean record(final String leaderboardId, final Score score) {
		synchronized (SCORES) {
			final Score before = bestOf(leaderboardId, score.user == null ? null : score.user.resourceID());
			List<Score> list = SCORES.get(leaderboardId);
			if (list == null) {
				list = new ArrayList<Score>();
				SCORES.put(leaderboardId, list);
			}
			list.add(score.copy());
			return before == null || score.score > before.score;
		}
	}

	private static Score bestOf(final String leaderboardId, final String userId) {
		if (userId == null) {
			return null;
		}
		synchronized (SCORES) {
			Score best = null;
			final List<Score> list = SCORES.get(leaderboardId);
			if (list != null) {
				for (Score s : list) {
					if (s.user != null && userId.equals(s.user.resourceID()) && (best == null || s.score > best.score)) {
						best = s;
					}
				}
			}
			return best;
		}
	}

	// --- test hooks ---

	/** The score values submitted to a leaderboard, in order. */
	public static List<Long> getSubmittedScores(final String leaderboardId) {
		final List<Long> values = new ArrayList<Long>();
		synchronized (SCORES) {
			final List<Score> list = SCORES.get(leaderboardId);
			if (list != null) {
				for (Score s : list) {
					values.add(s.score);
				}
			}
		}
		return values;
	}

	/** Forgets every submitted score. */
	public static void reset() {
		synchronized (SCORES) {
			SCORES.clear();
		}
	}
}
