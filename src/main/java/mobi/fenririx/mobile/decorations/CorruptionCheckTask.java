package mobi.fenririx.mobile.decorations;

import mobi.fenririx.common.async.CallbackAsyncTask;

/**
 * Looks in the background for a decoration whose files are missing or damaged. The result is the
 * first corrupted kind found, as Decorations.hasCorruption gives it: 0 none, 1 filter, 2 heart,
 * 3 frame, 4 group.
 */
public class CorruptionCheckTask extends CallbackAsyncTask<Integer> {

	private final Decorations decorations;

	public CorruptionCheckTask(Decorations decorations) {
		this.decorations = decorations;
	}

	@Override
	protected Integer doTask() throws Exception {
		// Runs off the UI thread, because checking every decoration's files can take a while.
		return decorations.hasCorruption();
	}
}
