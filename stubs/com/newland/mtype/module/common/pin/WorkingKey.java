package com.newland.mtype.module.common.pin;

/**
 * Stand-in for the Newland reader library (mtype): which of the reader's working keys to use.
 */
public class WorkingKey {
	private final int index;

	public WorkingKey(int index) {
		this.index = index;
	}
}
