// Stand-in for the outside achievements/leaderboard service SDK, for running here; not the real
// library. submitTo records the score (with the signed-in user, if any) in Leaderboard's memory;
// the callback runs synchronously on the calling thread and fails for an unknown leaderboard.
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Score {

	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);

		public void onFailure(final String exceptionMessage) {
		}
	}

	public final long score;
	public User user;

	public Score(final long score) {
		this.score = score;
	}

	public void submitTo(final Leaderboard leaderboard, final SubmitToCB cb) {
		user = OpenFeint.getCurrentUser();
		final Boolean newHigh = Leaderboard.record(leaderboard.resourceID(), this);
		if (newHigh == null) {
			cb.onFailure("unknown leaderboard " + leaderboard.resourceID());
		} else {
			cb.onSuccess(newHigh);
		}
	}
}
