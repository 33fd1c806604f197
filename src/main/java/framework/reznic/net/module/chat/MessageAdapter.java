/*
 * Turns chat messages into list rows: getView reuses the row the list recycles or inflates the
 * given layout, then writes the author with a trailing colon and the message text.
 */
package framework.reznic.net.module.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import framework.reznic.net.R;

import java.util.List;

/**
 * Shows chat messages in a list, one row of the given layout each: the author in message_name
 * and the text in message_text.
 */
public class MessageAdapter extends ArrayAdapter<MessageObject>
{
	private final LayoutInflater inflater;
	private final int layout;

	public MessageAdapter(Context context, int layout, List<MessageObject> messages)
	{
		super(context, layout, messages);
		this.layout = layout;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null)
		{
			// The parent is passed only for layout parameters; attaching is left to the list,
			// which adds the returned row itself.
			v = inflater.inflate(layout, parent, false);
		}

		MessageObject message = getItem(position);
		if (message != null)
		{
			// A layout without either view still works; that field is simply left unset.
			TextView name = (TextView) v.findViewById(R.id.message_name);
			if (name != null) name.setText(message.getName() + ":");

			TextView text = (TextView) v.findViewById(R.id.message_text);
			if (text != null) text.setText(message.getText());
		}
		return v;
	}
}
