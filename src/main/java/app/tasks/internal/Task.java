/*
 * Holds one outcome, which is a result, a failure or a cancellation, and tells listeners about it.
 * complete records the first outcome under the task's lock and then calls the listeners queued so
 * far. The typed add methods wrap a callback in a listener that checks the outcome and runs the
 * callback on the given executor.
 */
package app.tasks.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * A task completed once, with a result, a failure or a cancellation. Listeners added after that
 * run at once.
 */
final class Task<T> {
	private final List<TaskListener<T>> listeners = new ArrayList<>();
	private boolean complete;
	private boolean canceled;
	private T result;
	private Exception failure;

	boolean setResult (final T result) {
		return complete(result, null, false);
	}

	boolean setException (final Exception failure) {
		return complete(null, failure, false);
	}

	boolean cancel () {
		return complete(null, null, true);
	}

	// Only the first outcome counts; the listeners are told outside the lock.
	private boolean complete (final T result, final Exception failure, final boolean canceled) {
		final List<TaskListener<T>> waiting;
		synchronized (this) {
			if (complete) {
				return false;
			}
			this.complete = true;
			this.result = result;
			this.failure = failure;
			this.canceled = canceled;
			// The list is copied and cleared so the listeners run after the lock is released; a
			// listener that adds another one meanwhile sees complete as true, and the new one runs
			// at once.
			waiting = new ArrayList<>(listeners);
			listeners.clear();
		}
		for (final TaskListener<T> listener : waiting) {
			listener.onComplete(this);
		}
		return true;
	}

	/**
	 * The checks go in order: unfinished, canceled, failed; a success whose result is null returns
	 * null.
	 */
	synchronized T getResult () {
		if (!complete) {
			throw new IllegalStateException("Task is not yet complete");
		}
		if (canceled) {
			throw new CancellationException("Task was cancelled");
		}
		if (failure != null) {
			throw new TaskExecutionException(failure);
		}
		return result;
	}

	void addListener (final TaskListener<T> listener) {
		synchronized (this) {
			if (!complete) {
				listeners.add(listener);
				return;
			}
		}
		listener.onComplete(this);
	}

	Task<T> addOnSuccessListener (final Executor executor, final OnSuccessListener<? super T> listener) {
		addListener(task -> {
			// Success means neither canceled nor failed, so a null result still reaches onSuccess.
			if (!task.canceled && task.failure == null) {
				executor.execute(() -> listener.onSuccess(task.result));
			}
		});
		return this;
	}

	Task<T> addOnFailureListener (final Executor executor, final OnFailureListener listener) {
		addListener(task -> {
			if (task.failure != null) {
				executor.execute(() -> listener.onFailure(task.failure));
			}
		});
		return this;
	}

	Task<T> addOnCanceledListener (final Executor executor, final OnCanceledListener listener) {
		addListener(task -> {
			if (task.canceled) {
				executor.execute(listener::onCanceled);
			}
		});
		return this;
	}

	// The returned task ends the way the continuation's own task ends.
	<R> Task<R> continueWithTask (final Continuation<T, R> continuation) {
		final ContinuationSource<T, R> source = new ContinuationSource<>(continuation);
		// On a task that has already finished, the source is called at once, so the continuation
		// starts inside this call.
		addListener(source);
		return source.task;
	}
}
