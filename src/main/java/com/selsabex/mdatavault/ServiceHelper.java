/*
 * Runs backend calls for user records on background threads and sends the results to the screen.
 * AddUserInfoAsyncTask registers a user and, on success, hands the returned token to the
 * ServiceHelperCallback that its constructor stored in the static caller field.
 * UpdateUserInfoAsyncTask sends a changed pin and saves it as PIN in default shared preferences
 * once the backend answers. In both tasks a failure is logged and reported by a toast posted to
 * the main looper.
 */
package com.selsabex.mdatavault;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.selsabex.mdatavault.backend.Mvaultapi;
import com.selsabex.mdatavault.backend.model.UserInfo;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

public class ServiceHelper 
{
	/**
	 * All AddUserInfoAsyncTask instances share this field, and each construction overwrites it, so
	 * the callback reached is the context of the task created most recently.
	 */
	private static ServiceHelperCallback caller;

	public static class  AddUserInfoAsyncTask extends AsyncTask<String, Void, UserInfo> 
	{
		Context context; 

		public AddUserInfoAsyncTask(Context c) 
		{
			this.context = c;
			// Throws ClassCastException unless the context implements ServiceHelperCallback.
			caller = (ServiceHelperCallback) c;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected UserInfo doInBackground(String... params) 
		{
			UserInfo response = null;
			try
			{
				Mvaultapi.Builder builder = new Mvaultapi.Builder(AndroidHttp.newCompatibleTransport(),new GsonFactory(),null);
				Mvaultapi service = builder.build();
				// params must hold the email, pin and code in that order, as
				// CheckUserExistsAsyncTask builds them.
				response = service.callService(1, params[0], params[1], params[2]).execute();
			}catch(Exception e)
			{
				Log.d("Could not log in", e.getMessage(), e);
				// Toasts must be shown from the UI thread
				new Handler(Looper.getMainLooper()).post(new Runnable() 
				{
					@Override
					public void run() 
					{
						Toast.makeText(context, "Error registerig you at the moment. Please try later.", Toast.LENGTH_SHORT).show();
					}
				});
			}
			return response;
		}

		@Override
		protected void onPostExecute(UserInfo info) 
		{
			// A null result, from a failed call, ends silently here, because doInBackground
			// already posted the error toast.
			if (info != null)
			{
				ServiceHelper.caller.onExecuteService(info.getToken());
			}
		}
	}
	
	public static class  UpdateUserInfoAsyncTask extends AsyncTask<String, Void, UserInfo> 
	{
		private ProgressDialog pd;
		Context context; 
		String pin;

		public UpdateUserInfoAsyncTask(Context c) 
		{
			this.context = c;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setMessage("Changing secret pin...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected UserInfo doInBackground(String... params) 
		{
			UserInfo response = null;
			try
			{
				Mvaultapi.Builder builder = new Mvaultapi.Builder(AndroidHttp.newCompatibleTransport(),new GsonFactory(),null);
				Mvaultapi service = builder.build();
				response = service.callService(2, params[0], params[1], params[2]).execute();
				// The pin is recorded only after the call returns without throwing, so a failure
				// leaves it null.
				this.pin = params[1];
			}catch(Exception e)
			{
				Log.d("Error changing pin.", e.getMessage(), e);
				// Toasts must be shown from the UI thread
				new Handler(Looper.getMainLooper()).post(new Runnable() 
				{
					@Override
					public void run() 
					{
						Toast.makeText(context,"Error changing pin. Please try later.", Toast.LENGTH_SHORT).show();
					}
				});
			}
			return response;
		}

		@Override
		protected void onPostExecute(final UserInfo userInfo) 
		{
			// PIN is updated only when the backend returned a record; the dialog is dismissed
			// either way.
			if (userInfo != null)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("PIN", pin);
				editor.commit();
			}
			pd.dismiss();
		}
	}
}
