/*
 * Fills one row per Room for an ArrayAdapter list: room name, player count as "current/size", turn
 * time and host name, all in one shared typeface. A recycled convertView is reused, and the row
 * layout is inflated only when none is passed in.
 */
package yahtzee.reznic.net.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import yahtzee.reznic.net.R;
import yahtzee.reznic.net.YahtzyActivity;

public class RoomAdapter extends ArrayAdapter<Room> {
	
	private Context context;
	/**
	 * These fields hold the views of whichever row was bound last and are reassigned on every
	 * getView call.
	 */
	private TextView name;
	private TextView playersCount;
	private TextView turnTime;
	private TextView hostName;
	/**
	 * Static, so every adapter instance shares it; it is cleared before each use.
	 */
	private static StringBuilder buf = new StringBuilder();
	
	public RoomAdapter(Context context, int textViewResourceId, ArrayList<Room> items) {
		super(context, textViewResourceId, items);
		this.context = context;
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row, null);
		}
		
		Room room = getItem(position);
		// A null item returns the row unchanged, so a recycled view keeps its old text.
		if (room != null) {
			
			name = (TextView) v.findViewById(R.id.room_name);
			// Each view is null-checked, so a layout without one of these ids still binds the
			// rest.
			if (name != null) {
				name.setText(room.getName());
				name.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
			}
			
			playersCount = (TextView) v.findViewById(R.id.room_players_number);
			if (playersCount != null) {
				buf.setLength(0);
				// For example, 2 players in a room of size 4 shows "2/4".
				buf.append(room.getPlayersCount()).append("/").append(room.getRoomSize());
				playersCount.setText(buf.toString());
				playersCount.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
			}
			
			turnTime = (TextView) v.findViewById(R.id.room_turn_time);
			if (turnTime != null) {
				turnTime.setText(String.valueOf(room.getTurnTime()));
				turnTime.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
			}

			hostName = (TextView) v.findViewById(R.id.room_host_name);
			if (hostName != null) {
				hostName.setText(room.getHostName());
				hostName.setTypeface(YahtzyActivity.FONT_PALATINO_LINOTYPE_NORMAL);
			}
		}
		return v;
	}
	
}
