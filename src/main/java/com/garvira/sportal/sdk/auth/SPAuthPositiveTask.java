package com.garvira.sportal.sdk.auth;

/** What a message box's extra button does, with the button's text. */
public abstract class SPAuthPositiveTask implements Runnable {
	public final String mText;

	public SPAuthPositiveTask(String text) {
		mText = text;
	}
}
