/*
 * Shows a bar of five social buttons; a click opens that network's profile for the stored user
 * name, trying the network's own app first where one is named and falling back to the web, then
 * sends an analytics event naming the network if a tracker was set. Names and the tracker come
 * from chained setters or setUsers, and none is needed before the view is shown.
 */
package io.utk.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeIntents;

import io.utk.creator.texturepack.R;
import io.utk.util.ViewUtils;

public class SocialBarView extends LinearLayout implements View.OnClickListener {
	private String twitterUser;
	private String youtubeUser;
	private String facebookUser;
	private String googlePlusUser;
	private String instagramUser;
	
	private Tracker tracker;
	private ImageButton btnTwitter, btnYouTube, btnFacebook, btnGooglePlus, btnInstagram;

	public SocialBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.view_social_bar, this, true);
		btnTwitter = (ImageButton) findViewById(R.id.social_bar_twitter);
		btnYouTube = (ImageButton) findViewById(R.id.social_bar_youtube);
		btnFacebook = (ImageButton) findViewById(R.id.social_bar_facebook);
		btnGooglePlus = (ImageButton) findViewById(R.id.social_bar_google_plus);
		btnInstagram = (ImageButton) findViewById(R.id.social_bar_instagram);
		
		// The listener is set on what ViewUtils.ripple returns; all five buttons share onClick,
		// which tells them apart by view id.
		ViewUtils.ripple(btnTwitter).setOnClickListener(this);
		ViewUtils.ripple(btnYouTube).setOnClickListener(this);
		ViewUtils.ripple(btnFacebook).setOnClickListener(this);
		ViewUtils.ripple(btnGooglePlus).setOnClickListener(this);
		ViewUtils.ripple(btnInstagram).setOnClickListener(this);
	}
	
	public void setUsers(
			String twitterUser, 
			String youtubeUser, 
			String facebookUser, 
			String googlePlusUser, 
			String instagramUser){
		setTwitterUser(twitterUser);
		setYouTubeUser(youtubeUser);
		setFacebookUser(facebookUser);
		setGooglePlusUser(googlePlusUser);
		setInstagramUser(instagramUser);
	}
	
	public SocialBarView setTwitterUser(String twitterUser){
		// A null or empty name is ignored and the stored name stays; each user setter follows the
		// same rule.
		if(!TextUtils.isEmpty(twitterUser)) this.twitterUser = twitterUser;
		return this;
	}
	
	public SocialBarView setYouTubeUser(String youtubeUser){
		if(!TextUtils.isEmpty(youtubeUser)) this.youtubeUser = youtubeUser;
		return this;
	}
	
	public SocialBarView setFacebookUser(String facebookUser){
		if(!TextUtils.isEmpty(facebookUser)) this.facebookUser = facebookUser;
		return this;
	}
	
	public SocialBarView setGooglePlusUser(String googlePlusUser){
		if(!TextUtils.isEmpty(googlePlusUser)) this.googlePlusUser = googlePlusUser;
		return this;
	}
	
	public SocialBarView setInstagramUser(String instagramUser){
		if(!TextUtils.isEmpty(instagramUser)) this.instagramUser = instagramUser;
		return this;
	}
	
	public SocialBarView setTracker(Tracker tracker){
		this.tracker = tracker;
		return this;
	}

	@Override
	public void onClick(View clickedView) {
		// The label is chosen along with the open action; ids other than the five buttons return
		// early, so no event is sent for them.
		String socialNetwork = "";
		switch(clickedView.getId()){
		case R.id.social_bar_twitter:
			socialNetwork = "Twitter";
			openTwitter();
			break;
		case R.id.social_bar_youtube:
			socialNetwork = "YouTube";
			openYouTube();
			break;
		case R.id.social_bar_facebook:
			socialNetwork = "Facebook";
			openFacebook();
			break;
		case R.id.social_bar_google_plus:
			socialNetwork = "Google+";
			openGooglePlus();
			break;
		case R.id.social_bar_instagram:
			socialNetwork = "Instagram";
			openInstagram();
			break;
		default: return;
		}
		// Tracking is optional: without a tracker a click only opens the link. The event is sent
		// after the open call returns.
		if(tracker != null)
			tracker.send(new HitBuilders.EventBuilder()
				.setCategory("SocialBar")
				.setAction("Click")
				.setLabel(socialNetwork)
				.build());
	}
	
	private void openTwitter(){
		try{
			// The twitter scheme resolves only when an app handles it; any exception, including
			// ActivityNotFoundException, switches to the web profile.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitterUser));
			getContext().startActivity(intent);
		}catch(Exception e){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitterUser));
			getContext().startActivity(intent);
		}
	}

	private void openYouTube(){
		try{
			// Only ActivityNotFoundException leads to the web URL.
			Intent intent = YouTubeIntents.createUserIntent(getContext(), youtubeUser);
			getContext().startActivity(intent);
		}catch(ActivityNotFoundException e){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/" + youtubeUser));
			getContext().startActivity(intent);
		}
	}
	
	private void openFacebook() { 
        Uri uri = null;
        try {
            // getPackageInfo throws NameNotFoundException when the Facebook app is absent, which
            // selects the plain web URL; otherwise the web URL is wrapped in the app's fb scheme
            // so the app opens the page.
            getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
            uri = Uri.parse("fb://facewebmodal/f?href=" + "https://facebook.com/" + facebookUser); //Trys to make intent with FB's URI
        } catch (PackageManager.NameNotFoundException e) {
            uri = Uri.parse("https://facebook.com/" + facebookUser); //catches and opens a url to the desired page
        }
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(facebookIntent);
    }
    
    private void openGooglePlus(){
        // Goes straight to the web profile; no app is tried first.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com/+" + googlePlusUser));
        getContext().startActivity(intent);
    }
    
    private void openInstagram(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + instagramUser));
        try{
            // Restricting the intent to the Instagram app makes startActivity throw when it is
            // missing; clearing the package then lets any handler, such as a browser, open the
            // same URL.
            intent.setPackage("com.instagram.android");
            getContext().startActivity(intent);
        }catch(ActivityNotFoundException e){
        	intent.setPackage(null);
			getContext().startActivity(intent);
        }
    }
}
