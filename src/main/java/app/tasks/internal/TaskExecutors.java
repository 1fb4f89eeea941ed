/*
 * Shared executor for task continuations; nothing here is queued or threaded.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

final class TaskExecutors {
	// Runs each runnable on the calling thread.
	static final Executor executor = Runnable::run;

	private TaskExecutors () {
	}
}
