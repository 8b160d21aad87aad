package io.utk.authentication;

import android.content.Context;

import com.koushikdutta.ion.Ion;

import io.utk.util.API;
import io.utk.util.LogUtils;

import org.json.JSONObject;

/**
 * Authentication helper class.<br/><br/>
 */
public class AuthHelper {

	/**
	 * Returns a token only for the full-access type when the server reports success 1. Read-only,
	 * unknown types and failures return null.
	 */
	public static String getAuthTokenLogIn(Context context, String name, String password, String authTokenType) {

		/**
		 * Default auth tokens.
         */
		String authToken = null;

		// A null authTokenType throws inside the try and so also yields null.
		try {

			/**
			 * Determine the auth token to fetch.
	         */
			if (authTokenType.equals("io.utk.AUTH_TOKEN.FULL_ACCESS")) {

				// get() blocks until the request completes, so call this off the main thread.
				String result = Ion.with(context).load(API.URL_USER_LOGIN)
						.setMultipartParameter("name", name)
						.setMultipartParameter("password", password).asString().get();

				LogUtils.log(AuthHelper.class, "Login Response received.");

				JSONObject json = new JSONObject(result);

				// Get authtoken
				int success = json.getInt("success");
				if (success == 1) {
					authToken = json.getString("token");
				}

			} else if (authTokenType.equals("io.utk.AUTH_TOKEN.READ_ONLY")) {

				// read-only tokens are not assigned.

			}

		} catch (Exception e) {
			// any failure yields no token.
		}

		/**
		 * The auth token to save to account manager.
         */
		return authToken;

	}

}
