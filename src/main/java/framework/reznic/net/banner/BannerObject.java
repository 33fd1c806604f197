package framework.reznic.net.banner;

import android.graphics.Bitmap;

/**
 * One downloaded banner: its image and the address a tap on it opens.
 */
public class BannerObject
{
	private String url;
	private Bitmap image;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	/** Null when the image could not be decoded. */
	public Bitmap getImage()
	{
		return image;
	}

	public void setImage(Bitmap image)
	{
		this.image = image;
	}
}
