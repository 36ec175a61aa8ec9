/*
 * Callback that receives an exception from the code holding it.
 */
package com.talvatia.lite.base;

public interface ExceptionListener {
	public void onException(Exception exception);
}
