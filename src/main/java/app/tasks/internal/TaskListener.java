/*
 * Callback interface whose single method receives a Task through onComplete.
 */
package app.tasks.internal;

interface TaskListener<T> {
	abstract void onComplete (Task<T> task);
}
