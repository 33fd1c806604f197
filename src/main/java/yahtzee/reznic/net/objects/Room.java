package yahtzee.reznic.net.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game room on the server. Turn time is in seconds.
 */
public class Room {

	/** Keys of a room in the server's JSON (the room list entries and the restore message). */
	public static final String JSON_TAG_ID = "rd";
	public static final String JSON_TAG_NAME = "na";
	public static final String JSON_TAG_ROOM_SIZE = "rs";
	public static final String JSON_TAG_TURN_TIME = "tt";
	public static final String JSON_TAG_PLAYERS_COUNT = "pc";
	public static final String JSON_TAG_HOST_NAME = "hn";

	private int id;
	private String name;
	private byte roomSize;
	private int turnTime;
	private int playersCount;
	private String hostName;

	/**
	 * Reads "rd", "na", "rs" and "tt", which must be present, and the optional "pc" (default 0)
	 * and "hn" (default "").
	 */
	public Room(JSONObject json) throws JSONException {
		id = json.getInt(JSON_TAG_ID);
		name = json.getString(JSON_TAG_NAME);
		roomSize = (byte) json.getInt(JSON_TAG_ROOM_SIZE);
		turnTime = json.getInt(JSON_TAG_TURN_TIME);
		playersCount = json.optInt(JSON_TAG_PLAYERS_COUNT, 0);
		hostName = json.optString(JSON_TAG_HOST_NAME, "");
	}

	/** A room this player creates; the server's id replaces id once it has created it. */
	public Room(int id, String name, byte size, int turnTime) {
		this.id = id;
		this.name = name;
		this.roomSize = size;
		this.turnTime = turnTime;
		this.playersCount = 0;
		this.hostName = "";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/** Most players the room takes. */
	public byte getRoomSize() {
		return roomSize;
	}

	public int getTurnTime() {
		return turnTime;
	}

	public int getPlayersCount() {
		return playersCount;
	}

	public String getHostName() {
		return hostName;
	}

	/**
	 * Rooms are the same room when their ids are, so RoomAdapter.remove finds the selected room
	 * even after a list refresh made new objects.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Room)) return false;
		return id == ((Room) o).id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "Room[" + id + ", " + name + ", " + playersCount + "/" + roomSize + ", " + turnTime + "s, " + hostName + "]";
	}
}
