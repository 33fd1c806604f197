/*
 * Turns downloaded banners into clickable objects that open each banner's market link. load starts
 * a BannerDownloader over the configured URLs. When the download calls back through finish, each
 * BannerObject is wrapped in a BannerClickObject that shows the banner image. The wrapped banners
 * are added to the list that getBanners exposes.
 */
package framework.reznic.net.banner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import framework.reznic.net.utils.UtilsAPI;
import framework.reznic.net.widgets.ClickObject;

import java.util.ArrayList;

public class BannerManager implements BannerResponder
{
	private String[] urls;
	private ArrayList<BannerClickObject> banners = new ArrayList<BannerClickObject>();
	/**
	 * Set by load and never cleared in this class, so once true, later load calls start nothing.
	 */
	public volatile boolean runned = false;
	private Activity activity;
	
	public BannerManager(Activity activity, String...urls)
	{
		this.activity = activity;
		this.urls = urls;
	}
	
	public synchronized void load()
	{
		try
		{
			// A download starts only when no banners are held and no download has been started.
			if(banners != null && banners.isEmpty() && !runned)
			{
				banners.clear();
				runned = true;
				new BannerDownloader(this).execute(urls);
			}
		}
		catch(Exception e)
		{
			UtilsAPI.logE(getClass(), e, "load");
		}
    }

	public ArrayList<BannerClickObject> getBanners()
	{
	    return banners;
	}
	@Override
	public void finish(ArrayList<BannerObject> bannerObjects)
	{
	    // Results are added only to an empty list, so a second callback does not duplicate
	    // banners.
	    if(banners.isEmpty())
	    {
	        for(BannerObject bo : bannerObjects)
	        {
	            BannerClickObject cbo = new BannerClickObject();
	            cbo.setBannerObject(bo);
	            cbo.setNormalBitmap(bo.getImage());
	            
	            // The listener is attached only if an activity is set when results arrive. It
	            // reads the activity field at click time, so setActivity changes which activity
	            // opens the link.
	            if(activity != null)
	            {
	                cbo.setOnClickListener(new ClickObject.OnTouchListener()
                    {
						@Override
                        public void onClickObjectPressed(ClickObject button)
                        {
                            BannerClickObject cl = (BannerClickObject)button;
                            
                            String url = cl.getBannerObject().getUrl();
                            // Clicks on banners with a blank URL do nothing. A failure to start
                            // the view intent is logged, not thrown.
                            if(!UtilsAPI.isBlank(url))
                            {
                            	try
                            	{
	                            	Intent intent = new Intent(Intent.ACTION_VIEW);
	                            	intent.setData(Uri.parse(cl.getBannerObject().getUrl()));
	                            	activity.startActivity(intent);
                            	}
                            	catch(Exception e)
                            	{
                            		UtilsAPI.logE(BannerManager.class, e, "onClickObjectPressed");
                            	}
                            }
                        }
                    });
	            }
	            
	            banners.add(cbo);
	        }
	    }
	}
	
	public boolean isBanners()
	{
		return ((banners != null) && (!banners.isEmpty()));
	}
	
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
}
