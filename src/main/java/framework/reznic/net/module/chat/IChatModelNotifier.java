package framework.reznic.net.module.chat;

/**
 * Told by ChatModel, on the UI thread, that a message was added.
 */
public interface IChatModelNotifier
{
	public void notifyOnChatReceiveMessage();
}
