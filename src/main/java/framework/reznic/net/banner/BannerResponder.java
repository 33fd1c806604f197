package framework.reznic.net.banner;

import java.util.ArrayList;

/**
 * Responder interface written to accept result callback.
 * finish message should be in UI Thread
 */
public interface BannerResponder
{
	/**
	 * The list may be empty but BannerDownloader never passes null.
	 */
	public void finish(ArrayList<BannerObject> bannerObjects);
}
