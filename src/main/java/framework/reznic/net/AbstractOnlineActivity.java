/*
 * Base activity for screens that talk to a game server; subclasses supply the progress and alert
 * dialogs and implement onConnect and onServerMessage. tryToConnect shows a connecting dialog and
 * asks HttpManager to pick a server from ConstantsAPI.IPS. It then stores the chosen address in
 * ConstantsAPI's static fields and connects through a lazily built ManagerNIO. The manager is
 * stopped and dropped in onStop, so a connect after the activity returns uses a fresh one.
 */
package framework.reznic.net;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import framework.reznic.net.online.HttpManager;
import framework.reznic.net.online.ManagerNIO;
import framework.reznic.net.utils.AbstractUtilsAPI;
import framework.reznic.net.utils.ConstantsAPI;
import framework.reznic.net.utils.StringsFromResourceAPI;
import framework.reznic.net.utils.UtilsAPI;

public abstract class AbstractOnlineActivity extends Activity
{
	/**
	 * Holds the most recently constructed activity until it is destroyed.
	 */
	private static AbstractOnlineActivity instance;
	
	protected ProgressDialog progressDialog;
	protected Dialog alertDialog;
	
	private ManagerNIO managerNIO;
	
	protected ConstantsAPI.CURRENT_VIEW currentView; 
	
	public abstract void showProgressDialog(ConstantsAPI.PROGRESS_DIALOG_TYPE type);
	public abstract void showAlertDialog(ConstantsAPI.DIALOG_TYPE dialogType, String title, String message);
	public abstract void onConnect();
	public abstract void onServerMessage(byte[] data);
	
	public AbstractOnlineActivity()
	{
		instance = this;
	}
	
	public void dismissProgressDialog()
	{
		// A finishing activity's dialog is not dismissed; the case is only logged as a warning.
		if(progressDialog != null && progressDialog.isShowing()) 
		{
			if(!isFinishing())
			{
				progressDialog.dismiss();
			}
			else
			{
				AbstractUtilsAPI.logW(getClass(), "+dismissProgressDialog - activity is finish");
			}
		}
		
	}
	
	public synchronized void dismissAlertDialog()
	{
		// Same rule as dismissProgressDialog: nothing is dismissed once the activity is finishing.
		if(isFinishing())
		{
			AbstractUtilsAPI.logW(getClass(), "+++dismissAlertDialog - activity is finished");
		}
		else
		{
			if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
		}	
	}
	
	public void setCurrentView(ConstantsAPI.CURRENT_VIEW currentView)
	{
		this.currentView = currentView;
	}
	
	public void tryToConnect()
	{
    	AbstractUtilsAPI.logD(getClass(), "tryToConnect");
    	
    	showProgressDialog(ConstantsAPI.PROGRESS_DIALOG_TYPE.CONNECTING);
        
        // The callback first dismisses the connecting dialog. On success the address is stored
        // before the connection is opened.
        new HttpManager(ConstantsAPI.IPS, new HttpManager.Response() 
        {
        	@Override
        	public void onFinish(HttpManager.IpPort server) 
        	{
        		dismissProgressDialog(); 
        		// The progress dialog is dismissed on both paths; a null server is treated as no
        		// reachable server.
        		if(server == null)
            	{
            		showAlertDialog(ConstantsAPI.DIALOG_TYPE.UNABLE_TO_CONNECT, StringsFromResourceAPI.TITLE_SERVICE, StringsFromResourceAPI.ALERT_MESSAGE_NO_INTERNET_CONNECTION);
            	}	
        		else
        		{
        			// The address is written to the shared static fields before connect() runs, so
        			// code reading them at connect time sees this server.
        			ConstantsAPI.SERVER_IP = server.getIp();
        			ConstantsAPI.SERVER_PORT = server.getPort();
        			
        			AbstractUtilsAPI.logD(AbstractOnlineActivity.class, "Ping "+server.getPing()+"ms Server: "+server.getIp());
        			// The ping and address are shown to the user as well as logged.
        			Toast.makeText(AbstractOnlineActivity.this, "Ping "+server.getPing()+"ms Server: "+server.getIp(), Toast.LENGTH_LONG).show();
        			
        			getManagerNIO().connect();
        		}
        		
        		
        	}
		});
	}
	
	public int getAPKVersion()
	{
	   // Returned unchanged when the package lookup throws, so callers get 100 instead of an
	   // error.
	   int version = 100;
	   
	   try
	   {
	      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	      version = packageInfo.versionCode;
	   }
	   catch (PackageManager.NameNotFoundException e)
	   {
	       UtilsAPI.logE(AbstractUtilsAPI.class, e, "CombatsActivity.getAPKVersion()");
	   }
	   
	   return version;
	}
	
    public ManagerNIO getManagerNIO()
    {
    	// Created on first use and reused until onStop discards it.
    	if(managerNIO == null) managerNIO = new ManagerNIO(this);
    	return managerNIO;
    }
    
    @Override
    protected void onStop()
    {
    	// Stopping and nulling the manager means a getManagerNIO call after the activity comes
    	// back builds a new one.
    	if(managerNIO != null) managerNIO.onStop();
    	managerNIO = null;
    	super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
    	// Cleared only when the field still points at this activity, so destroying an older
    	// activity does not drop a newer one.
    	if(instance == this) instance = null;
    	super.onDestroy();
    }
    
    public ConstantsAPI.CURRENT_VIEW getCurrentView()
	{
		return currentView;
	}
}
