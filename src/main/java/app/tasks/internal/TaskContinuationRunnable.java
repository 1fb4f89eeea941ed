/*
 * Runs a continuation on a task's result and passes the outcome to a ContinuationSource. If
 * getting the result or running the continuation throws, the source is told of a failure or a
 * cancellation right away. Otherwise the source is registered as the success, failure and
 * cancellation listener of the task the continuation returned, run on TaskExecutors.executor.
 */
package app.tasks.internal;

import java.util.concurrent.CancellationException;

final class TaskContinuationRunnable<T, R> implements Runnable{
	private final ContinuationSource<T, R> completionSource;
	private final Task<T> task;

	TaskContinuationRunnable (
		final ContinuationSource<T, R> completionSource,
		final Task<T> task) {
		this.completionSource = completionSource;
		this.task = task;
	}

	// Applies the continuation to the task's result and forwards the outcome of the returned task.
	@Override
	public final void run() {
		Task<R> nextTask;
		try {
			nextTask = completionSource.continuation.then(this.task.getResult());
		} catch (final TaskExecutionException exception) {
			// A wrapped cause that is an Exception is reported as it is, so listeners see the
			// original failure; a null or Error cause leaves the wrapper itself as the failure.
			if (null != exception.getCause()
					&& exception.getCause() instanceof Exception) {
				this.completionSource.onFailure((Exception) exception.getCause());
			} else {
				this.completionSource.onFailure(exception);
			}
			return;
		} catch (final CancellationException exception) {
			this.completionSource.onCanceled();
			return;
		} catch (final Exception exception) {
			this.completionSource.onFailure(exception);
			return;
		}

		// A null task can take no listeners, so it is reported as a failure.
		if (nextTask == null) {
			this.completionSource.onFailure(new NullPointerException("Continuation returned null"));
		} else {
			nextTask.addOnSuccessListener(TaskExecutors.executor, this.completionSource);
			nextTask.addOnFailureListener(TaskExecutors.executor, this.completionSource);
			nextTask.addOnCanceledListener(TaskExecutors.executor, this.completionSource);
		}
	}

}
