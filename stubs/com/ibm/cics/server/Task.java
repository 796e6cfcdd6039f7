// Stand-in for CICS's JCICS class, so the program runs outside CICS: the running task, its number,
// the channel it was linked with, and its abend.
package com.ibm.cics.server;

public class Task {

	private static int lastTaskNumber = 0;
	private static Task runningTask = null;

	private final int taskNumber = ++lastTaskNumber;
	private final Channel currentChannel;

	/** Host side, for the launcher: starts a task linked with the channel, or with none (null). */
	public Task(Channel currentChannel) {
		this.currentChannel = currentChannel;
		runningTask = this;
	}

	public static Task getTask() {
		return runningTask;
	}

	public int getTaskNumber() {
		return taskNumber;
	}

	public Channel getCurrentChannel() {
		return currentChannel;
	}

	/** Ends the task, as CICS does: the error passes every catch of Exception in the program. */
	public void abend(String abendCode) {
		throw new AbendError(abendCode);
	}

	/** What an abend throws; its message is the abend code. */
	public static class AbendError extends Error {

		AbendError(String abendCode) {
			super(abendCode);
		}
	}
}
