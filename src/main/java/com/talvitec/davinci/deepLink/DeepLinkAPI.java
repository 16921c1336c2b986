package com.talvitec.davinci.deepLink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards deep-link data to native code as a JSON string. Data comes from the Branch session
 * started in onStart and from any new intent that carries a URI. Each result is merged into one
 * static JSON object that persists across calls, so native code always gets the whole merged
 * object, with later keys overwriting earlier ones. Delivery to native code goes through DaVinci's
 * post.
 */
public class DeepLinkAPI extends ActivityService
{	
	private static final String TAG = "DeepLinkAPI";
	private final DaVinci _daVinci;
	/**
	 * Static, so it is shared by all instances and keeps keys for the life of the process.
	 */
	private static JSONObject startParamJSON;
	
	public DeepLinkAPI(DaVinci daVinci)
	{
		_daVinci = daVinci;
		nativeDeepLinkInit();		
	}
	 
	public void openAppStorePage() 
	{
		  //Get our app's package name
		  final String appPackageName = _daVinci.getMainActivity().getPackageName();
		  
		  try
		  {
			  	Log.i(TAG, "openAppStorePage: market://details?id=" + appPackageName);
			  
		        // Tries the store app's details URI first, and falls back to the web store page
		        // when no app can handle it.
		        _daVinci.getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		  } 
		  catch (ActivityNotFoundException anfe) 
		  {
			    Log.i(TAG, "openAppStorePage market call failed attempting http link: https://play.google.com/store/apps/details?id=" + appPackageName);
			    
		        //No market app could handle the link.  Open the app
		        //page in the default device browser
		        _daVinci.getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		  }
	}
	 
	@Override
	public void onCreate(Bundle savedInstanceState)
    {	
		Log.i(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Sets up the Branch singleton with the application context, so that getInstance in
		// onStart returns it.
		Branch.getAutoInstance(_daVinci.getMainActivity().getApplicationContext());
		Branch.getInstance();
    }
	 
	@Override
	public void onStart()
    {
		super.onStart();
		Log.i(TAG, "onStart");
		
		final Branch branch = Branch.getInstance();

		//initialize the branch session to get params
		branch.initSession(new Branch.BranchReferralInitListener()
		{
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error)
			{	
				Log.i(TAG, "onInitFinished");
				
				// When Branch reports an error, nothing is sent to native code.
				if (error == null) 
				{
					JSONObject paramsObj = new JSONObject();
					
					try
					{
						// The referring params are wrapped under the "params" key, so each session
						// result replaces any "params" merged earlier, including those from a URI.
						paramsObj.put("params", referringParams);
						Log.i(TAG, "add deep link param:" + referringParams);
					}
					catch (JSONException e)
					{
						Log.i(TAG, "error parsing JSon object from Branch.io");
						return;
					}

					final String jsonReferingParams = mergeToParams( paramsObj ).toString();
					
					_daVinci.post(new Runnable()
					{
						public void run()
						{
							NativeOnNewIntent(jsonReferingParams);
						}
					});
				}
			}
		}, _daVinci.getMainActivity().getIntent().getData(), _daVinci.getMainActivity() );
    }
	 
	@Override
	public void onNewIntent(Intent in)
	{
		super.onNewIntent(in);
		
		// Makes later getIntent calls, such as the one in onStart, see this intent.
		_daVinci.getMainActivity().setIntent(in);
		
		if(in.getData() != null)
		{
			final String jsonReferingParams = ParseUriToJson(in.getData().toString());

			Log.i(TAG, "onNewIntent: " + jsonReferingParams);
			
			// The worker thread waits for DaVinci's services, and only then posts the native call.
			// If the URI failed to parse, the empty string is still forwarded.
			_daVinci.getExecutorService().submit(new Runnable()
			{				
				public void run()
				{
					Log.i(TAG, "onNewIntent - block for AppServices");
					_daVinci.waitOnServices();
					
					_daVinci.post(new Runnable()
					{
						public void run()
						{
							Log.i(TAG, "calling NativeOnNewIntent...");
							
							NativeOnNewIntent(jsonReferingParams);	
						}				
					});			
				}
			});
		}
	}
	
	//private
	private String ParseUriToJson(String uriString)
	{
		URI uri;
		
		try
		{
			// A malformed URI returns "" before any JSON is built.
			uri = new URI(uriString);
		} 
		catch (URISyntaxException e)
		{
			Log.i(TAG, "error parsing uri: " + uriString);
			return "";
		}
		
		JSONObject json = new JSONObject();
		
		try
		{
			json.put("uri",uriString);
			json.put("scheme",uri.getScheme());
			json.put("host",uri.getHost());
			json.put("path",uri.getPath());
			json.put("port",uri.getPort());
			
			JSONObject jsonParamsObject = new JSONObject();
			
			List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
			
			for (NameValuePair param : params)
			{
				// When a query name repeats, put keeps the last value.
				jsonParamsObject.put(param.getName(), param.getValue());
			}
			
			json.put("params",jsonParamsObject);
		}
		catch (JSONException e)
		{
			Log.i(TAG, "error parsing uri: " + uriString);
			return "";
		} 
		
		return mergeToParams( json ).toString();
	}
	
	//private
	private JSONObject mergeToParams(JSONObject source)
	{
		Log.i(TAG, "merge new startup JSON");
		
		if(startParamJSON == null)
		{
			Log.i(TAG, "create new startup JSON");
			startParamJSON = new JSONObject();
		}
		
        // Copies only top-level keys and replaces existing ones whole. For example,
        // {"params":{"x":1}} merged with {"params":{"y":2}} leaves only {"y":2}.
        Iterator<String> it = source.keys();
        
        while(it.hasNext())
        {
            String key = it.next();
            
            try
            {
				startParamJSON.put(key, source.get(key));
			}
            catch (JSONException e)
            {
            	Log.e(TAG, "error merging JSON:" + e);
			}
        }
        
        // Returns the shared object itself, so callers see every key merged so far.
        return startParamJSON;
    }
	
	//JNI	
	private static native void NativeOnNewIntent(final String json);

	private static native void nativeDeepLinkInit();
}
