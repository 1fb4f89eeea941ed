/*
 * Lets a failure leave getResult unchecked; callers read it back through getCause.
 */
package app.tasks.internal;

/**
 * Thrown by Task.getResult for a failed task; its cause is the failure.
 */
final class TaskExecutionException extends RuntimeException {
	TaskExecutionException (final Throwable cause) {
		super(cause);
	}
}
