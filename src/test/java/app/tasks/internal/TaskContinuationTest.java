/*
 * Checks the outcomes of continueWithTask from end to end. Continuations run on the calling
 * thread, so setting a task's outcome runs the chained continuation before the next line, and
 * chaining on a task that has already finished runs the continuation during continueWithTask
 * itself.
 */
package app.tasks.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CancellationException;

import org.junit.Test;

/** A continuation chained on a task, run by TaskContinuationRunnable as ContinuationSource starts it. */
public class TaskContinuationTest {
	/**
	 * JUnit makes a new test instance for each method, so every test starts with fresh tasks.
	 */
	private final Task<Integer> first = new Task<>();
	private final Task<String> next = new Task<>();

	/**
	 * Returns what getResult threw, with a TaskExecutionException unwrapped to its cause, and
	 * fails the test if getResult returned normally.
	 */
	private static Throwable outcome(Task<?> task) {
		try {
			task.getResult();
		} catch (RuntimeException e) {
			return e instanceof TaskExecutionException ? e.getCause() : e;
		}
		fail("the task succeeded");
		return null;
	}

	@Test
	public void theReturnedTasksOutcomeReachesTheChainedTask() {
		// first.setResult(2) runs the continuation, which returns next while it is still pending;
		// chained finishes only when next.setResult("two") does.
		Task<String> chained = first.continueWithTask(value -> value == 2 ? next : null);
		first.setResult(2);
		next.setResult("two");
		assertEquals("two", chained.getResult());

		Exception failure = new IllegalStateException("no");
		Task<String> failing = new Task<>();
		// first has already finished here, so each continuation runs at once, and each chained
		// task settles only when the task it returned settles.
		Task<String> chainedFailure = first.continueWithTask(value -> failing);
		failing.setException(failure);
		assertSame(failure, outcome(chainedFailure));

		Task<String> canceled = new Task<>();
		Task<String> chainedCancel = first.continueWithTask(value -> canceled);
		canceled.cancel();
		assertTrue(outcome(chainedCancel) instanceof CancellationException);
	}

	@Test
	public void failuresOfTheFirstTaskAndOfTheContinuationAreReported() {
		Exception failure = new IllegalArgumentException("bad");
		first.setException(failure);
		// The first task's failure comes out of getResult wrapped; the cause is reported
		assertSame(failure, outcome(first.continueWithTask(value -> next)));

		Task<Integer> canceled = new Task<>();
		canceled.cancel();
		assertTrue(outcome(canceled.continueWithTask(value -> next)) instanceof CancellationException);

		Task<Integer> done = new Task<>();
		done.setResult(1);
		// A continuation that returns null fails the chained task with a NullPointerException, and
		// a checked exception it throws becomes the failure unchanged.
		assertTrue(outcome(done.continueWithTask(value -> null)) instanceof NullPointerException);
		Exception thrown = new Exception("thrown");
		assertSame(thrown, outcome(done.continueWithTask(value -> { throw thrown; })));
	}
}
