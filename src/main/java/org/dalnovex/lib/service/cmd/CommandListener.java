/*
 * Receives each decoded message from ClientSocket's receive thread, with the command name parsed
 * into cmd.
 */
package org.dalnovex.lib.service.cmd;

public  interface CommandListener{

	public void onRecv( int cmd, Object object);
	
}
