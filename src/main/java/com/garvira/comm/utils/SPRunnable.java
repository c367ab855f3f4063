package com.garvira.comm.utils;

/**
 * A Runnable that carries one object to its run().
 */
public abstract class SPRunnable<T> implements Runnable {
	protected T mUserObject;

	public SPRunnable(T userObject) {
		mUserObject = userObject;
	}

	public void setUserObject(T userObject) {
		mUserObject = userObject;
	}
}
