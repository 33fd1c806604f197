package framework.reznic.net.module.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The chat of the current game. The message list is the one the chat's list adapter shows, so
 * it changes only on the UI thread: a call from another thread is posted there.
 */
public class ChatModel
{
	private static ChatModel _instance = null;

	private final ArrayList<MessageObject> messages = new ArrayList<MessageObject>();
	private volatile IChatModelNotifier notifier;

	private ChatModel()
	{
	}

	public static synchronized ChatModel getInstance()
	{
		if (_instance == null)
		{
			_instance = new ChatModel();
		}
		return _instance;
	}

	/** Who hears of new messages; null for nobody. */
	public void setNotifier(IChatModelNotifier notifier)
	{
		this.notifier = notifier;
	}

	/** The live list of messages, oldest first. */
	public ArrayList<MessageObject> getMessages()
	{
		return messages;
	}

	/** Appends the message and tells the notifier. */
	public void addMessage(final MessageObject message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				messages.add(message);
				IChatModelNotifier n = notifier;
				if (n != null) n.notifyOnChatReceiveMessage();
			}
		});
	}

	/** Drops all messages, without telling the notifier. */
	public void clear()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				messages.clear();
			}
		});
	}

	private static void runOnUiThread(Runnable task)
	{
		Looper main = Looper.getMainLooper();
		if (Looper.myLooper() == main)
		{
			task.run();
		}
		else
		{
			new Handler(main).post(task);
		}
	}
}
