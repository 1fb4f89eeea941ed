/*
 * Links a task to its continuation. As the task's listener, onComplete hands the finished task to
 * TaskContinuationRunnable on the calling thread, and the three outcome callbacks settle task, the
 * one continueWithTask returns.
 */
package app.tasks.internal;

/**
 * Runs the continuation once its task completes and completes its own task with the outcome.
 */
final class ContinuationSource<T, R> implements TaskListener<T>, OnSuccessListener<R>, OnFailureListener, OnCanceledListener {
	final Continuation<T, R> continuation;
	final Task<R> task = new Task<>();

	ContinuationSource (final Continuation<T, R> continuation) {
		this.continuation = continuation;
	}

	@Override
	public void onComplete (final Task<T> completed) {
		TaskExecutors.executor.execute(new TaskContinuationRunnable<>(this, completed));
	}

	@Override
	public void onSuccess (final R result) {
		task.setResult(result);
	}

	@Override
	public void onFailure (final Exception failure) {
		task.setException(failure);
	}

	@Override
	public void onCanceled () {
		task.cancel();
	}
}
