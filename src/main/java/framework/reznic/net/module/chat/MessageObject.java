package framework.reznic.net.module.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat line: when it was written (ms since the epoch), its text and its author's name.
 */
public class MessageObject
{
	/** Keys of a message in the chat packets. */
	public static final String JSON_TAG_TIME = "tm";
	public static final String JSON_TAG_TEXT = "tx";
	public static final String JSON_TAG_NAME = "na";

	private final long time;
	private final String text;
	private final String name;

	/** A message written now. */
	public MessageObject(String text, String name)
	{
		this(System.currentTimeMillis(), text, name);
	}

	public MessageObject(long time, String text, String name)
	{
		this.time = time;
		this.text = text;
		this.name = name;
	}

	/** A received message; a missing key gives the current time or an empty text or name. */
	public static MessageObject fromJSON(JSONObject json)
	{
		return new MessageObject(json.optLong(JSON_TAG_TIME, System.currentTimeMillis()),
				json.optString(JSON_TAG_TEXT, ""), json.optString(JSON_TAG_NAME, ""));
	}

	/** {"tm":time,"tx":text,"na":name}. */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put(JSON_TAG_TIME, time);
		json.put(JSON_TAG_TEXT, text);
		json.put(JSON_TAG_NAME, name);
		return json;
	}

	public long getTime()
	{
		return time;
	}

	public String getText()
	{
		return text;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name + ": " + text;
	}
}
