package framework.reznic.net.view;

/**
 * Frame limiter for a game loop:
 * <pre>
 * while (running) {
 *     fps.startIteration();
 *     if (fps.isFramePossible()) { update and draw }
 *     fps.compensate();
 * }
 * </pre>
 * compensate sleeps out the rest of the frame, so the loop runs at most fps frames a second.
 * isFramePossible lets at most one frame through per frame period.
 */
public class FPS
{
	/** Length of one frame in ms. */
	private final long frameTime;
	private long iterationStart;
	/** Start of the iteration whose frame was last let through; none yet while negative. */
	private long lastFrameStart = -1;

	public FPS(int fps)
	{
		if (fps <= 0) throw new IllegalArgumentException("fps must be positive: " + fps);
		frameTime = 1000L / fps;
	}

	/** Marks the start of a loop iteration. */
	public void startIteration()
	{
		iterationStart = now();
	}

	/** True when a frame period has passed since the last frame let through. */
	public boolean isFramePossible()
	{
		if (lastFrameStart < 0 || iterationStart - lastFrameStart >= frameTime)
		{
			lastFrameStart = iterationStart;
			return true;
		}
		return false;
	}

	/**
	 * Sleeps what is left of the frame begun at startIteration; does not sleep when the iteration
	 * took the whole frame or more. An interrupt ends the sleep and stays set on the thread.
	 */
	public void compensate()
	{
		long rest = frameTime - (now() - iterationStart);
		if (rest > 0)
		{
			try
			{
				Thread.sleep(rest);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	private static long now()
	{
		return System.nanoTime() / 1000000L;
	}
}
