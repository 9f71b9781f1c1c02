/*
 * One key/value pair in a command's parameter list.
 */
package org.dalnovex.lib.service.cmd;

public class CommandParams {

	public String key;
	public String value;
}
