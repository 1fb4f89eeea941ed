/*
 * Callback for a task that ended canceled, run on the given executor.
 */
package app.tasks.internal;

interface OnCanceledListener {
	void onCanceled ();
}
