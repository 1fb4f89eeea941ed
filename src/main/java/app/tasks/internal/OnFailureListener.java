/*
 * Callback that receives the failure of a task that ended with one.
 */
package app.tasks.internal;

interface OnFailureListener {
	void onFailure (Exception failure);
}
