/*
 * Callback that receives the result, possibly null, of a task that succeeded.
 */
package app.tasks.internal;

interface OnSuccessListener<T> {
	void onSuccess (T result);
}
