/*
 * Stands in for DbException of xUtils (com.lidroid.xutils), which no registry this build reaches
 * serves: what DbUtils throws when the database refuses a call.
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbException(String message) {
		super(message);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
