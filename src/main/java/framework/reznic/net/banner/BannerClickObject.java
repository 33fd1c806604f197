package framework.reznic.net.banner;

import framework.reznic.net.widgets.ClickObject;

/**
 * A banner on the game canvas: a ClickObject showing the banner's image, holding the banner
 * so a tap can open its address.
 */
public class BannerClickObject extends ClickObject
{
	private BannerObject bannerObject;

	public BannerObject getBannerObject()
	{
		return bannerObject;
	}

	public void setBannerObject(BannerObject bannerObject)
	{
		this.bannerObject = bannerObject;
	}
}
