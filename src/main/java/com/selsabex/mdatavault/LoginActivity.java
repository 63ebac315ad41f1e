/*
 * Runs sign-in for the vault app and picks one of two screens by the stored EXISTING preference. A
 * returning user types a pin that is checked against the PIN in default shared preferences, with
 * no network call, and a match opens HomeActivity. A new user's email and pin go to the backend
 * through CheckUserExistsAsyncTask. If nothing comes back, ServiceHelper.AddUserInfoAsyncTask
 * registers the user and calls back onExecuteService, which saves EXISTING, PIN, EMAIL and CODE
 * and opens HomeActivity. If the email is already known, SendPinRequestAsyncTask can mail the pin
 * and saves the same keys; the forgot-pin link reuses that task without changing preferences.
 */
package com.selsabex.mdatavault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsabex.mdatavault.backend.Mvaultapi;
import com.selsabex.mdatavault.backend.model.UserInfo;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.util.ArrayList;

public class LoginActivity extends Activity implements ServiceHelperCallback 
{
	private SharedPreferences prefs;
	/**
	 * Set to this activity in onCreate and used for toasts, intents and connectivity checks.
	 */
	private Context context = null; 
	/**
	 * emailText exists only on the new-user screen; onExecuteService reads it, so that callback
	 * depends on that screen.
	 */
	EditText emailText;
	EditText pinText;
	/**
	 * onCreate sets exactly one of these two layouts and leaves the other null, and applyUserTheme
	 * relies on this.
	 */
	RelativeLayout loginLayout = null;
	RelativeLayout loginNewLayout = null;
	private TextView forgotPinTxt;
	ThemeManager themeManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// requestWindowFeature has to run before setContentView, which both branches below call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		themeManager  = new ThemeManager(this);
		
		// A missing key counts as "NO", so a fresh install shows the new-user screen.
		String existing = prefs.getString("EXISTING", "NO"); 
		InputFilter textFilter = new MDVTextFilter();
		if (existing.equals("YES")) 
		{
			setContentView(R.layout.activity_login_existing);
			forgotPinTxt = (TextView) findViewById(R.id.forgotPinTxt);
			pinText = (EditText)findViewById(R.id.passwordTxt);
			pinText.setText("");
			// Filters run in array order: MDVTextFilter drops the disallowed characters first,
			// then LengthFilter caps the pin at 8 characters.
			pinText.setFilters(new InputFilter[]{textFilter, new InputFilter.LengthFilter(8)});
			loginLayout = (RelativeLayout) findViewById(R.id.loginLayout);
			
			forgotPinTxt.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// EMAIL is written only together with EXISTING set to YES in this class, so on
					// this screen it normally holds the registered address.
					final String email = prefs.getString("EMAIL", null);
					StringBuilder messageText = new StringBuilder();
					messageText.append("Your Secret Pin will be emailed to the registered email address: " + email.trim() +"\r\n");
					messageText.append("Please check your email in a while. You can come back and login to mDataVault with the pin sent to your email. \r\n");
					// A blank stored email leads to the not-registered toast instead of the
					// dialog.
					if (email != null && email.trim().length() > 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						builder.setTitle("Forgot Pin");
						builder.setMessage(messageText.toString());
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								if (isInternetAvailable())
								{
									// The array holds the email and the pin, in that order. The
									// "N" flag below tells the task's onPostExecute to leave
									// preferences alone and stay on this screen. The stored CODE,
									// or "0000" when it is absent, goes to the backend as the
									// code.
									String [] params = new String [2];
									params[0] = email.trim();
									params[1] = "0000";
									new SendPinRequestAsyncTask(LoginActivity.this, "N", prefs.getString("CODE","0000")).execute(params);
								}
								else
								{
									Toast.makeText(LoginActivity.this.context,"Unable to send email now. Please check internet connectivity or try again later.", Toast.LENGTH_LONG).show();
								}
								// The dialog closes whether or not a request was started.
								dialog.cancel();
							}
						});
						builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.cancel();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
					else
					{
						Toast.makeText(LoginActivity.this.context,"You are not registered yet. Please register yourself first!", Toast.LENGTH_LONG).show();
					}	
				}
			});
		}
		else
		{
			setContentView(R.layout.activity_login_new);
			loginNewLayout = (RelativeLayout) findViewById(R.id.loginNewLayout);
			emailText = (EditText)findViewById(R.id.usernameTxt);
			pinText = (EditText)findViewById(R.id.passwordTxt);
			pinText.setText("");
			// The email gets the character filter but, unlike the pin, no length cap.
			emailText.setFilters(new InputFilter[]{textFilter});
			pinText.setFilters(new InputFilter[]{textFilter, new InputFilter.LengthFilter(8)});
		}
		
		// Must run after the branch above, because it reads the layout fields that the branch set.
		applyUserTheme();
	}

	private boolean isValidEmail(CharSequence target) 
	{
		if (TextUtils.isEmpty(target)) 
		{
			return false;
		} 
		else 
		{
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * A blank pin or a blank email returns without any message. An invalid email or no
	 * connectivity shows a toast. Otherwise CheckUserExistsAsyncTask gets the raw field texts and
	 * the stored CODE, which defaults to "0000". The email check uses the trimmed text.
	 */
	public void handleLoginNew(View v) 
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (pinText.getText() != null && pinText.getText().toString().trim().length() > 0) 
		{
			if (emailText.getText() != null && emailText.getText().toString().trim().length() > 0) 
			{
				boolean validEmail = isValidEmail(emailText.getText().toString().trim());
				if (!validEmail) 
				{
					Toast.makeText(this, "Invalid email address specified!", Toast.LENGTH_LONG).show();
				}
				else
				{
					if (isInternetAvailable())
					{
						new CheckUserExistsAsyncTask(this, emailText.getText().toString(), pinText.getText().toString(), prefs.getString("CODE", "0000")).execute();
					}
					else
					{
						Toast.makeText(context,"Unable to register you now. Please check internet connectivity or try again later.", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * A match with the stored PIN opens HomeActivity and finishes this activity, so Back does not
	 * return to login. Any other entry shows a toast.
	 */
	public void handleLoginExisting(View v) 
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String pin = prefs.getString("PIN", null);
		// This local variable hides the field and looks the view up again by id.
		EditText pinText = (EditText) findViewById(R.id.passwordTxt);
		if (pinText.getText() != null && pinText.getText().toString().trim().length() > 0 && pin.equals(pinText.getText().toString().trim())) 
		{
			Intent myIntent = new Intent(context, HomeActivity.class);
			startActivity(myIntent);
			finish();
		}
		else
		{
			Toast.makeText(this, "Incorrect/invalid pin specified!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the backend whether the email is known. A null UserInfo passes email, pin and code on
	 * to AddUserInfoAsyncTask for registration. A non-null one offers to email the pin the backend
	 * holds. context must be an Activity to host the dialogs, and a ServiceHelperCallback for the
	 * registration path.
	 */
	public static class  CheckUserExistsAsyncTask extends AsyncTask<String, Void, UserInfo> 
	{
		private ProgressDialog pd;
		Context context; 
		String email;
		String code;
		String pin;

		public CheckUserExistsAsyncTask(Context c, String email, String pin, String code) 
		{
			this.context = c;
			this.email = email;
			this.pin = pin;
			this.code = code;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// The progress dialog is shown on the UI thread before the background call and
			// dismissed at the end of onPostExecute in both branches.
			pd = new ProgressDialog(context);
			pd.setMessage("Registering you...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected UserInfo doInBackground(String... params) 
		{
			UserInfo response = null;
			try
			{
				// A new client is built for each call with no request initializer. execute()
				// blocks, so it runs here, off the UI thread.
				Mvaultapi.Builder builder = new Mvaultapi.Builder(AndroidHttp.newCompatibleTransport(),new GsonFactory(),null);
				Mvaultapi service = builder.build();
				response = service.callService(4, this.email, this.pin, this.code).execute();
			}catch(Exception e)
			{
				// Any failure leaves response null, and onPostExecute treats that the same as an
				// unknown email.
				Log.d("Could not log in", e.getMessage(), e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(final UserInfo userInfo) 
		{
			if (userInfo == null)
			{
				// The order email, pin, code matches what AddUserInfoAsyncTask reads as params[0],
				// params[1] and params[2].
				String [] params = new String[3];
				params[0] = this.email;
				params[1] = this.pin;
				params[2] = this.code;
				// The progress dialog is dismissed right after this line, before registration
				// finishes. AddUserInfoAsyncTask shows no dialog of its own.
				new ServiceHelper.AddUserInfoAsyncTask(context).execute(params);
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Email exists");
				builder.setMessage("Looks like you have used mDataVault before. "
						+ "This email exists in our database. "
						+ "Your secret pin will be sent to your email address. "
						+ "You can come back and log in to mDataVault with the secret pin.");
				builder.setPositiveButton("Send Pin", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Sends the pin that the backend returned. The "Y" flag makes the task
						// save EXISTING, PIN, EMAIL and the returned token as CODE once the mail
						// has gone out.
						String [] params = new String[2];
						params[0] = email.trim();
						params[1] = userInfo.getSecretPin();
						new SendPinRequestAsyncTask(context, "Y", userInfo.getToken()).execute(params);
						dialog.cancel();
					}
				});
				builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			pd.dismiss();
		}
	}
	
	/**
	 * Asks the backend to email a pin, taking the email and pin as params. On success it returns
	 * the pin to onPostExecute; on failure it posts a toast and returns null. With newJoinee set
	 * to "Y", a successful send saves the login preferences and moves to DummyActivity. Any other
	 * flag only closes the progress dialog.
	 */
	public static class  SendPinRequestAsyncTask extends AsyncTask<String, Void, String> 
	{
		private ProgressDialog pd;
		Context context; 
		String email;
		String pin;
		String newJoinee;
		String code;

		public SendPinRequestAsyncTask(Context c, String newJoinee, String code) 
		{
			this.context = c;
			this.newJoinee = newJoinee;
			this.code = code;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setMessage("Sending email...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) 
		{
			try
			{
				// Both values are kept in fields because onPostExecute writes the email to
				// preferences.
				this.email = params[0];
				this.pin = params[1];
				Mvaultapi.Builder builder = new Mvaultapi.Builder(AndroidHttp.newCompatibleTransport(),new GsonFactory(),null);
				Mvaultapi service = builder.build();
				// The reply is discarded; success means only that no exception was thrown.
				service.callService(5, params[0], params[1], this.code).execute();
				
				System.out.println("Called email service...");
			}catch(Exception e)
			{
				Log.d("Error sending pin email.", e.getMessage(), e);
				// Toasts must be shown from the UI thread
				new Handler(Looper.getMainLooper()).post(new Runnable() 
				{
					@Override
					public void run() 
					{
						Toast.makeText(context,"Error sending email. Please try later.", Toast.LENGTH_SHORT).show();
					}
				});
				// Returning null tells onPostExecute that nothing was sent.
				return null;
			}
			
			return params[1];
		}

		@Override
		protected void onPostExecute(final String oldPin) 
		{
			// Only the existing-email dialog passes "Y". Preferences are written before
			// DummyActivity starts, so the next launch opens the existing-user screen.
			if (this.newJoinee.equals("Y") && oldPin != null)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("EXISTING", "YES");
				editor.putString("PIN", oldPin);
				editor.putString("EMAIL", email);
				editor.putString("CODE", code);
				// commit writes synchronously before the activity switch.
				editor.commit();
				// The cast on the line after next requires context to be a LoginActivity whenever
				// newJoinee is "Y".
				Intent myIntent = new Intent(context, DummyActivity.class);
				context.startActivity(myIntent);
				((LoginActivity)context).finish();	
			}
			pd.dismiss();
		}
	}
	
	/**
	 * AddUserInfoAsyncTask calls this after a successful registration. It saves the pin and email
	 * exactly as typed, with the returned token as CODE, then opens HomeActivity and finishes this
	 * activity.
	 */
	@Override
	public void onExecuteService(String token) 
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("EXISTING", "YES");
		editor.putString("PIN", pinText.getText().toString());
		editor.putString("EMAIL", emailText.getText().toString());
		editor.putString("CODE", token);
		editor.commit();
		Intent myIntent = new Intent(context, HomeActivity.class);
		startActivity(myIntent);
		finish();
	}

	/**
	 * Passes ThemeManager a list holding the one layout that onCreate inflated, because the other
	 * layout field is null.
	 */
	private void applyUserTheme() 
	{
		ArrayList<Object> controls = new ArrayList<Object>();
		if (loginLayout != null) controls.add(loginLayout);
		if (loginNewLayout != null) controls.add(loginNewLayout);
		themeManager.applyTheme(controls);
	}
	
	/**
	 * Returns true only when the mobile or the Wi-Fi network reports CONNECTED. A null
	 * NetworkInfo, such as for mobile on a device without telephony, counts as not connected, and
	 * other network types are not checked.
	 */
	private boolean isInternetAvailable()
	{
		boolean available = false;
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if ((cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) || (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED))
		{
	    	available = true;
		}
		return available;
	}
}
