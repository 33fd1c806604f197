package yahtzee.reznic.net.objects;

/**
 * The player's session: online or offline play, the tutorial flag, the room in use and the
 * statistics the server sends with the profile.
 */
public class UserModel {

	private static UserModel _instance = null;

	/** Read by the game thread too. */
	private volatile boolean online;
	private volatile boolean tutorialPlay;
	private volatile Room selectedRoom;

	private String userName;
	private int totalGames;
	private int wins;
	private int loses;

	private UserModel() {
	}

	public static synchronized UserModel getInstance() {
		if (_instance == null) {
			_instance = new UserModel();
		}
		return _instance;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isTutorialPlay() {
		return tutorialPlay;
	}

	public void setTutorialPlay(boolean tutorialPlay) {
		this.tutorialPlay = tutorialPlay;
	}

	/** The room joined, being created or being joined; null when none. */
	public Room getSelectedRoom() {
		return selectedRoom;
	}

	public void setSelectedRoom(Room selectedRoom) {
		this.selectedRoom = selectedRoom;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getTotalGames() {
		return totalGames;
	}

	public void setTotalGames(int totalGames) {
		this.totalGames = totalGames;
	}

	public int getWins() {
		return wins;
	}

	public void setWins(int wins) {
		this.wins = wins;
	}

	public int getLoses() {
		return loses;
	}

	public void setLoses(int loses) {
		this.loses = loses;
	}
}
