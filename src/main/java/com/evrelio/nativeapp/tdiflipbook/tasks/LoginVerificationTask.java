/*
 * Checks a flipbook login against a server. The constructor builds the request URL from the
 * BookInfo, and login() runs the check on the AsyncTask thread pool. The background step maps the
 * HTTP status and the JSON body to a LoginResult. onPostExecute then saves or removes the stored
 * login, or accepts a saved login within its grace period when the network failed, and passes the
 * final result to the callback.
 */
package com.evrelio.nativeapp.tdiflipbook.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class LoginVerificationTask extends AsyncTask<String, Boolean, BookInfo.LoginResult> {
	private static final String TAG = "LoginTask";
	private BookInfo bookInfo;
	private Callback callback;
	/**
	 * This default is returned when the server answers 200 with a status other than "success" and
	 * no errorCode.
	 */
	private BookInfo.LoginResult srvMsg = BookInfo.LoginResult.BAD_PASSWORD;
	private URI url;
	
	public interface Callback {
		void loginCompletedWithResult(BookInfo.LoginResult result);
	}
	
	public LoginVerificationTask(BookInfo bookInfo, Callback callback) {
		
		this.bookInfo = bookInfo;
		this.callback = callback;
		
		String username = this.bookInfo.getUsername();
		String epassword = this.bookInfo.getEncrptedPassword();
		
		String hostname = "https://www.publisher.example";
		
		if (this.bookInfo.isUsesTestServer()) {
			hostname = "https://test-cdn.vendor.example";
		}
		
		String scheme = hostname + "/rest/userLogin/login?url=";
		// publicationId carries the encrypted password and the username joined by a colon and
		// encoded as one value, so "pw:user" becomes "pw%3Auser".
		String urlAppend = "&publicationId=" + encodeQueryValue(epassword + ":" + username);
		String fullUrl = scheme + encodeQueryValue(this.bookInfo.getFlipbookFilesUrl()) + urlAppend;
		
		fullUrl = fullUrl.replaceAll(" ", "%20");
		
		try {
			// If parsing fails, url stays null and doInBackground returns UNKNOWN without any
			// network call.
			this.url = new URI(fullUrl);
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
	}
	
	private static String encodeQueryValue(String value) {
		
		try {
			// String.valueOf turns a null into the text "null". URLEncoder writes spaces as "+",
			// which is rewritten to "%20", while a literal plus is already "%2B": "a b+c" becomes
			// "a%20b%2Bc".
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	protected BookInfo.LoginResult doInBackground(String... strings) {
		
		if (this.url == null) return BookInfo.LoginResult.UNKNOWN;
		
		String urlString = this.url.toString();
		
		try {
			
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			
			if (urlConnection == null) return BookInfo.LoginResult.UNKNOWN;
			
			InputStream inputStream;
			BufferedReader bufferedReader;
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			
			urlConnection.setDoInput(true);
			
			urlConnection.setRequestProperty("Accept", "application/json");
			
			try {
				urlConnection.connect();
			}
			catch (Exception e) {
				return BookInfo.LoginResult.NETWORK_ERROR;
			}
			
			int response = urlConnection.getResponseCode();
			
			switch (response) {
				
				case 200:
					inputStream = urlConnection.getInputStream();
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
					
					while ((line = bufferedReader.readLine()) != null) {
						stringBuilder.append(line);
					}
					
					String resultStr = stringBuilder.toString();
					
					urlConnection.disconnect();
					
					JSONObject json = new JSONObject(resultStr);
					// A 200 body without userLoginDTO or its status is treated as a server fault
					// and not a login failure.
					if (!json.has("userLoginDTO")) return BookInfo.LoginResult.SERVER_ERROR;
					
					JSONObject responseJSON = json.getJSONObject("userLoginDTO");
					if (!responseJSON.has("status")) return BookInfo.LoginResult.SERVER_ERROR;
					
					String statusString = responseJSON.getString("status");
					
					if (statusString.equalsIgnoreCase("success")) {
						srvMsg = BookInfo.LoginResult.LOGIN_SUCCESS;
					}
					else if (responseJSON.has("errorCode")) {
						// errorCode is read as a string and parsed. A non-numeric value throws,
						// and the outer catch turns it into UNKNOWN.
						switch (Integer.parseInt(responseJSON.getString("errorCode"))) {
							
							case 3:
								srvMsg = BookInfo.LoginResult.BAD_PASSWORD;
								break;
							case 4:
								srvMsg = BookInfo.LoginResult.ACCOUNT_DISABLED;
								break;
							default:
								srvMsg = BookInfo.LoginResult.UNKNOWN;
								break;
						}
					}
					
					break;
				case 403:
					srvMsg = BookInfo.LoginResult.SERVER_ERROR;
					break;
				
				case 504:
					srvMsg = BookInfo.LoginResult.SERVER_UNAVAILABLE;
					break;
				
				default:
					srvMsg = BookInfo.LoginResult.UNKNOWN;
					break;
			}
		}
		catch (Exception e) {
			srvMsg = BookInfo.LoginResult.UNKNOWN;
			e.printStackTrace();
		}
		
		return srvMsg;
	}
	
	/**
	 * This runs on the main thread after doInBackground, so the BookInfo updates and the callback
	 * happen there.
	 */
	protected void onPostExecute(BookInfo.LoginResult result) {
		
		switch (result) {
			
			case LOGIN_SUCCESS:
				this.bookInfo.saveCurrentLogin();
				break;
			
			case NETWORK_ERROR:
				// A network error never removes the saved login. It becomes success only if a
				// login was saved and the grace check passes; otherwise NETWORK_ERROR is passed
				// on.
				if (this.bookInfo.hasSavedLogin() && this.bookInfo.checkLoginGrace()) {
					result = BookInfo.LoginResult.LOGIN_SUCCESS;
				}
				break;
			
			default:
				// Every result other than success or a network error clears the stored login,
				// including server errors and UNKNOWN.
				this.bookInfo.removeSavedLogin();
				break;
		}
		
		this.callback.loginCompletedWithResult(result);
	}
	
	public void login() {
		
		try {
			
			// The string argument is ignored by doInBackground. If the executor rejects the task,
			// only a log entry is written and the callback is never called.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
		catch (RejectedExecutionException e) {
			
			Log.e(TAG, e.toString());
		}
	}
}
