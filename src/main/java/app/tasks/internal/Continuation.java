/*
 * Maps a finished task's result to the next task to follow.
 */
package app.tasks.internal;

interface Continuation<T, R> {
	Task<R> then (T result) throws Exception;
}
