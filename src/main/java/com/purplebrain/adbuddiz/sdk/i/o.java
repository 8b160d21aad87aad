/*
 * Writes messages to the Android log under one tag, filtered by the static level field.
 */
package com.purplebrain.adbuddiz.sdk.i;

import android.util.Log;

import com.purplebrain.adbuddiz.sdk.AdBuddizLogLevel;

public final class o {

	private static AdBuddizLogLevel a = AdBuddizLogLevel.Info;

	public static void a(String infoMessage){
		// Info messages appear only at exactly the Info level; any other level drops them.
		if(AdBuddizLogLevel.Info.equals(a)){
			Log.i("AdBuddiz", infoMessage);
		}
	}
	
	public static void a(String exceptionMessage,Throwable e){
		if(!AdBuddizLogLevel.Silent.equals(a)){
			Log.e("AdBuddiz", exceptionMessage, e);	
		}
	}

	public static void b(String errorMessage) {
		if(!AdBuddizLogLevel.Silent.equals(a)){
			Log.e("AdBuddiz", errorMessage);
		}
	}
}
