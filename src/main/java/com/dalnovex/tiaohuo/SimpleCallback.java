/*
 * Declares a single callback carrying a state code and a message.
 */
package com.dalnovex.tiaohuo;

public interface SimpleCallback {

	public void simlpe(int state, String message);
}
