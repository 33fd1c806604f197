package framework.reznic.net.view;

/**
 * What the game view reports to the screen that shows it.
 */
public interface IGameViewResponder
{
	/** The game asks to leave with the given code (what the screen does with it is its own). */
	public void onReturn(int code);

	/** The game's images are loaded and the level can start. */
	public void onLoaded();
}
