/*
 * Holds a status and messages; isSuccess and isFailure compare status with STATUS_SUCCESS and
 * STATUS_FAILURE.
 */
package net.fenlenex.cms.base;

public class ActionResult {

	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_FAILURE = 2;

	/**
	 * With the no-arg constructor status stays 0, which matches neither constant, and messages
	 * stays null.
	 */
	private int status = 0;
	private String[] messages;

	public ActionResult() {

	}

	public ActionResult(int status, String[] messages) {
		this.status = status;
		this.messages = messages;
	}

	public boolean isSuccess() {
		return status == STATUS_SUCCESS;
	}

	public boolean isFailure() {
		return status == STATUS_FAILURE;
	}

	public String[] getMessages() {
		return messages;
	}
}
