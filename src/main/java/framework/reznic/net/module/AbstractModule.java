package framework.reznic.net.module;

import framework.reznic.net.online.ServerDataModel;

/**
 * One screen of the app that talks to the server through ManagerNIO. ManagerNIO starts it with
 * the outgoing queue, hands it every received packet and stops it when another module is set.
 */
public abstract class AbstractModule {

	/** Shows the module's view; serverModel is the queue its requests go into. */
	public abstract AbstractModule onStart(ServerDataModel serverModel);

	/** The 5-byte header of a command packet with the given action id. */
	public abstract byte[] getSystemBytes(byte cmdId);

	/** Returns false to leave the packet queued and have it offered again. */
	public abstract boolean onReceiveData(byte[] input);

	public abstract void sendDataToServer(byte actionID);

	/** Called after every (re)connect with the connection's queue. */
	public abstract void connected(ServerDataModel serverModel);

	/** Whether the module needs a server connection. */
	public abstract boolean isOnline();

	public abstract void onStop();

	public abstract void onPostExecute(Integer code);

	/** A request with this action id was sent. */
	public abstract void onRequestStart(byte actionID);

	/** The reply to a request with this action id arrived. */
	public abstract void onRequestFinish(byte actionID);

	/** The user cancelled the progress dialog. */
	public void onProgressDialogCancel() {
	}
}
