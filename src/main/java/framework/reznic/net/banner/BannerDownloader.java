/*
 * Background task that fetches a JSON banner list from each given URL in turn and returns the
 * first non-empty list of banners. For each entry with a market link, it downloads the image and
 * decodes it into a bitmap. onPostExecute then hands the list, possibly empty, to the
 * BannerResponder on the UI thread.
 */
package framework.reznic.net.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import framework.reznic.net.utils.UtilsAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerDownloader extends AsyncTask<String, Integer, ArrayList<BannerObject>>
{
	private BannerResponder responder;
	/**
	 * Chunk size for copying a response body; it does not limit how much is read in total.
	 */
	private static final int IO_BUFFER_SIZE = 1024;
	/**
	 * Top-level key of the array of entries; each entry uses the two keys below.
	 */
	private static final String JSON_TAG_GAMES = "gm";
	private static final String JSON_TAG_IMAGE_URL = "iu";
	private static final String JSON_TAG_MARKET_URL = "mu";
	
	public BannerDownloader(BannerResponder responder)
	{
	    this.responder = responder;
	}
	@Override
	protected ArrayList<BannerObject> doInBackground(String... params)
	{
		// URLs are tried in order. Any exception, including an OutOfMemoryError from a large
		// image, is logged and the loop moves on to the next URL.
		for (String url : params)
		{
			try
			{
				ArrayList<BannerObject> res = new ArrayList<BannerObject>();
				byte[] data = download(url);
				
				// A null body ends the search entirely instead of trying the next URL.
				if(data == null) break;
				
				JSONObject json = new JSONObject(new String(data));
				
				if(json.has(JSON_TAG_GAMES))
				{
				    JSONArray array = json.getJSONArray(JSON_TAG_GAMES);
					
					int num = array.length();
				    for(int i = 0; i<num; i++)
				    {
						JSONObject entry = array.getJSONObject(i);
						
						// Entries without a market URL are skipped. An entry with a market URL but
						// no image URL makes getString throw, which discards every banner
						// collected from this URL and moves to the next one.
						if(entry.has(JSON_TAG_MARKET_URL))
						{
							BannerObject bobject = new BannerObject();
							String marketUrl = entry.getString(JSON_TAG_MARKET_URL);
							String imageUrl = entry.getString(JSON_TAG_IMAGE_URL);
							
							bobject.setUrl(marketUrl);
							// BitmapFactory returns null for bytes it cannot decode, so such a
							// banner keeps a null image.
							bobject.setImage(loadBitmap(imageUrl));
							
							res.add(bobject);
						}
					}
				}
				
				// An empty result, for example a document with no games array, falls through to
				// the next URL.
				if(!res.isEmpty()) return res; 
			}
			catch (JSONException e)
			{
				UtilsAPI.logE(BannerDownloader.class, e, "");
			}
			catch (Exception e)
			{
				UtilsAPI.logE(BannerDownloader.class, e, ""); 
				
			} 
			catch(Throwable e)
			{
				UtilsAPI.logE(BannerDownloader.class, e, ""); 
			}
		}
		
		// Reached when every URL failed or yielded nothing; the responder gets an empty list
		// rather than null.
		return new ArrayList<BannerObject>();
	}
	
	private Bitmap loadBitmap(String path) throws IOException, OutOfMemoryError
	{
		byte[] data = download(path);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	public byte[] download(String url) throws IOException
	{
		// Timeouts are in milliseconds: 3 s to connect and 5 s to wait on reads. Each call builds
		// its own client.
		final int timeoutConnection = 3000;
        final int timeoutSocket = 5 * 1000;
		HttpGet getRequest = new HttpGet(url);  
		
		HttpParams httpParameters = new BasicHttpParams();
        
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
		HttpClient client = new DefaultHttpClient(httpParameters);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
        HttpResponse response = client.execute(getRequest);
        
        int statusCode = response.getStatusLine().getStatusCode(); 
        // Any status other than 200, such as 404, becomes an IOException that doInBackground
        // catches.
        if (statusCode != HttpStatus.SC_OK) 
        { 
            throw new IOException("can't connect statusCode: "+statusCode);
        }
        
        InputStream is = response.getEntity().getContent();
        
        byte[] data = new byte[IO_BUFFER_SIZE];
        
        // Copies the body chunk by chunk until read returns -1 at end of stream.
        while (true) 
        {
            int count = is.read(data);
            if (count == -1) break;
            out.write(data, 0, count);
        }
        
        // A failure while closing is only printed; the bytes already read are still returned.
        try 
        {
        	is.close();
        } 
        catch (IOException e) 
        {
           e.printStackTrace();
        }
        
		return out.toByteArray();
   }
	
	@Override 
	protected void onPostExecute(ArrayList<BannerObject> result)
	{
		responder.finish(result);
	}
}
