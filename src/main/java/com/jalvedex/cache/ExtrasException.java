/*
 * A checked exception with an optional message that adds nothing to Exception.
 */
package com.jalvedex.cache;

@SuppressWarnings("serial")
public final class ExtrasException extends Exception {
	public ExtrasException() {
		super();
	}
	public ExtrasException(String message) {
		super(message);
	}
}
