/*
 * Loads content and user profiles from a remote JSON API with the Ion HTTP library and hands the
 * parsed model objects to one registered listener. Each public fetch method builds a URL, starts
 * an asynchronous request, and checks the result in a callback. A transport failure, an HTML page
 * or a JSON envelope's success and code fields decide whether the listener gets loadFinished,
 * empty or error. Two static parsers map the envelope's per-type arrays onto the matching model
 * constructors. setLoadListener must be called before fetching, and outcomes that reach the
 * listener are also sent as Google Analytics timing hits.
 */
package io.utk.content;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.future.ResponseFuture;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.Seed;
import io.utk.content.model.Server;
import io.utk.content.model.Skin;
import io.utk.content.model.TexturePack;
import io.utk.creator.texturepack.R;
import io.utk.model.User;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.NumberUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContent {

	/**
	 * The only receiver of results. Callbacks read it when the response arrives, not when the
	 * request starts, so replacing it in between sends that result to the new listener. Callbacks
	 * drop results when it is null, but the not-logged-in branch of getUser and the unknown-type
	 * branch of getContentList call it directly and expect it to be set.
	 */
	private GetContentListener contentListener;

	/**
	 * Builds the preview URLs locally, without a network call, by formatting
	 * API.URL_GET_SKIN_PREVIEW with the skin id and an index from 1 to 3. For skin 42 the template
	 * gets (42, 1), (42, 2) and (42, 3), giving exactly three URLs in that order.
	 */
	private static List<String> getSkinPreviewUrls(long skinId) {

		List<String> skinPreviewUrls = new ArrayList<>();

		for (int i = 1; i <= 3; i++) {
			skinPreviewUrls.add(String.format(API.URL_GET_SKIN_PREVIEW, skinId, i));
		}

		return skinPreviewUrls;
	}

	/**
	 * Turns a single-item envelope into one model. It checks the keys in the fixed order maps,
	 * mods, seeds, servers, skins, texturepacks, and the first array present wins. Only that
	 * array's element 0 is read. Missing fields fall back to the org.json opt defaults (0, empty
	 * string, false), and the result is null when none of the six keys is present.
	 */
	private static Content getContent(JSONObject object) {

		Content content = null;

		if (object.optJSONArray("maps") != null) {
			// Only the first entry is used, so the array is expected to hold at least one object.
			JSONObject j = object.optJSONArray("maps").optJSONObject(0);
			// Timestamps are converted to milliseconds by NumberUtils, and the tags and
			// screenshots arrays become lists via Helper. Many arguments share a type, so the
			// compiler will not catch a swap; the order must match the Map constructor exactly.
			content = new Map(            j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optString("version"), j.optInt("progress"), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots")));
		} else if (object.optJSONArray("mods") != null) {
			JSONObject j = object.optJSONArray("mods").optJSONObject(0);
			// Mod adds target_version and format between version and progress.
			content = new Mod(            j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optString("version"), j.optString("target_version"), j.optInt("format"), j.optInt("progress"), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots")));
		} else if (object.optJSONArray("seeds") != null) {
			JSONObject j = object.optJSONArray("seeds").optJSONObject(0);
			// Seed carries the seed string where other types carry a version, and it has no
			// progress value.
			content = new Seed(            j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optString("seed"), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots")));
		} else if (object.optJSONArray("servers") != null) {
			JSONObject j = object.optJSONArray("servers").optJSONObject(0);
			// Server adds banner, country, ip and port. Server.getStatusFromJSON derives its
			// status from the whole object, separately from the integer "status" field passed
			// later.
			content = new Server(            j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optString("banner"), j.optString("country"), j.optString("ip"), j.optInt("port"), Server.getStatusFromJSON(j), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots")));
		} else if (object.optJSONArray("skins") != null) {
			JSONObject j = object.optJSONArray("skins").optJSONObject(0);
			// Preview URLs come from the skin id rather than from the response.
			content = new Skin(            j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optString("version"), j.optInt("template"), j.optInt("progress"), getSkinPreviewUrls(j.optLong("id")), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots")));
		} else if (object.optJSONArray("texturepacks") != null) {
			JSONObject j = object.optJSONArray("texturepacks").optJSONObject(0);
			// TexturePack puts resolution before version, unlike Mod, where the extra fields
			// follow version.
			content = new TexturePack(            j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optInt("resolution"), j.optString("version"), j.optString("target_version"), j.optInt("progress"), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots")));
		}

		return content;
	}

	/**
	 * Collects every item of every type array present, grouped by type in the order maps, mods,
	 * seeds, servers, skins, texturepacks. Any interleaving of types in the response is therefore
	 * not kept. Absent arrays are skipped, so an object with none of the keys yields an empty list
	 * rather than null.
	 */
	private static List<Content> getContentList(JSONObject object) {

		List<Content> contents = new ArrayList<Content>();

		JSONArray maps = object.optJSONArray("maps");
		if (maps != null) {
			for (int i = 0; i < maps.length(); i++) {
				JSONObject j = maps.optJSONObject(i);
				contents.add(new Map(                j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optString("version"), j.optInt("progress"), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots"))));
			}
		}

		JSONArray mods = object.optJSONArray("mods");
		if (mods != null) {
			for (int i = 0; i < mods.length(); i++) {
				JSONObject j = mods.optJSONObject(i);
				contents.add(new Mod(                j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optString("version"), j.optString("target_version"), j.optInt("format"), j.optInt("progress"), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots"))));
			}
		}

		JSONArray seeds = object.optJSONArray("seeds");
		if (seeds != null) {
			for (int i = 0; i < seeds.length(); i++) {
				JSONObject j = seeds.optJSONObject(i);
				// Entries that are not JSON objects are skipped here.
				if(j != null) {
					contents.add(new Seed(                    j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optString("seed"), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots"))));
				}
			}
		}

		JSONArray servers = object.optJSONArray("servers");
		if (servers != null) {
			for (int i = 0; i < servers.length(); i++) {
				JSONObject j = servers.optJSONObject(i);
				contents.add(new Server(                j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optString("banner"), j.optString("country"), j.optString("ip"), j.optInt("port"), Server.getStatusFromJSON(j), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots"))));
			}
		}

		JSONArray skins = object.optJSONArray("skins");
		if (skins != null) {
			for (int i = 0; i < skins.length(); i++) {
				JSONObject j = skins.optJSONObject(i);
				// Each skin gets its own three generated preview URLs.
				contents.add(new Skin(                j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optString("version"), j.optInt("template"), j.optInt("progress"), getSkinPreviewUrls(j.optLong("id")), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots"))));
			}
		}

		JSONArray texturepacks = object.optJSONArray("texturepacks");
		if (texturepacks != null) {
			for (int i = 0; i < texturepacks.length(); i++) {
				JSONObject j = texturepacks.optJSONObject(i);
				contents.add(new TexturePack(                j.optLong("id"), j.optString("name"), j.optString("creator"), j.optLong("creator_uid"), j.optInt("creator_rank"), j.optString("description"), j.optString("video_id"), j.optInt("resolution"), j.optString("version"), j.optString("target_version"), j.optInt("progress"), j.optInt("views"), j.optInt("downloads"), j.optInt("rating"), j.optInt("featured"), j.optInt("status"), j.optBoolean("liked", false), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")), NumberUtils.getMillisecondsFromTimestamp(j.optString("updated_at")), Helper.jsonArrayToArrayList(j.optJSONArray("tags")), Helper.jsonArrayToArrayList(j.optJSONArray("screenshots"))));
			}
		}

		return contents;
	}

	/**
	 * uid is the profile to load and userId is the logged-in user. Without a user id or token the
	 * listener gets error 432 at once, no request is sent and no timing event is recorded.
	 * Otherwise the credentials go as multipart parameters "me" and "token".
	 */
	public void getUser(final Context context, long uid, long userId, String token) {
		final long timeStart = System.currentTimeMillis();
		if (userId == 0 || token == null) {
			contentListener.error(new RuntimeException("Not logged-in"), 432, "Not logged-in.");
		} else {
			// The flag passed to API.getUrl is true only when viewing someone else's profile. For
			// uid 5 and userId 5 it is false.
			final String url = String.format(API.getUrl(API.URL_GET_USER_INFO, !(uid == userId)), uid);
			Ion.with(context).load(url).setMultipartParameter("me", Long.toString(userId)).setMultipartParameter("token", token).asString().setCallback(new FutureCallback<String>() {

				@Override public void onCompleted(Exception exception, String response) {
					if (contentListener != null) {
						// A response counts as data only when there is no exception, the body is
						// non-empty and it does not start with an HTML doctype.
						if (exception == null && !TextUtils.isEmpty(response) && !response.startsWith("<!DOCTYPE html>")) {
							try {
								JSONObject object = new JSONObject(response);
								// Both success == 1 and code == 200 are required. getInt throws
								// JSONException when a key is missing, which the catch below
								// reports as error code 0.
								if (object.getInt("success") == 1 && object.getInt("code") == 200) {
									// The profile is the first element of the "user" array.
									JSONObject j = object.getJSONArray("user").getJSONObject(0);
									User user = new User(j.optLong("uid"), j.optString("displayName"), j.optString("avatarUrl"), j.optString("bannerUrl"), j.optString("bio"), j.optString("email"), j.optInt("diamonds"), j.optInt("followers"), j.optInt("totalLikes"), j.optInt("rank"), NumberUtils.getMillisecondsFromTimestamp(j.optString("created_at")),NumberUtils.getMillisecondsFromTimestamp(j.optString("last_seen")), j.optBoolean("follows"), j.optBoolean("isFollowed"), j.optBoolean("isMe"));
									contentListener.loadFinished(null, user);
									sendTimingEvent(context, "Load User", System.currentTimeMillis() - timeStart, url, "Success");
									// Returning here skips the shared "Error" timing event at the
									// end of the callback.
									return;
								} else if (object.getInt("code") == 404) {
									contentListener.empty();
									sendTimingEvent(context, "Load User", System.currentTimeMillis() - timeStart, url, "Empty");
									return;
								} else {
									// Any other server code is passed on with the server's message
									// and falls through to the "Error" timing event.
									contentListener.error(null, object.getInt("code"), object.getString("message"));
								}
							} catch (JSONException ex) {
								contentListener.error(ex, 0, ex.getLocalizedMessage());
							}
						} else if(!TextUtils.isEmpty(response) && response.startsWith("<!DOCTYPE html>")) {
							// An HTML page is reported as code 928 and shown to the user via
							// Helper.showErrorPage. This branch also runs when an exception came
							// with an HTML body.
							contentListener.error(null, 928, "They are trying to show you a HTML Site.");
							Helper.showErrorPage(context, url, response);
						} else {
							// Network failures and empty bodies end up here, with a fixed text
							// when the exception has no message.
							contentListener.error(exception, 0, exception != null && !TextUtils.isEmpty(exception.getLocalizedMessage()) ? exception.getLocalizedMessage() : "No exception Message.");
						}
						// Reached by every branch that did not return, so each error outcome
						// records one "Error" timing.
						sendTimingEvent(context, "Load User", System.currentTimeMillis() - timeStart, url, "Error");
					}
				}
			});
		}
	}

	/**
	 * Types 1 to 6 select the map, mod, seed, server, skin or texture pack URL template. The
	 * context must be a UTKActivity, because the cast reads its application's API_STATUS. USER_API
	 * is true when that status is 2 or more.
	 */
	public void getSingleContent(final Context context, int type, long id, long userId, String token) {
		final long timeStart = System.currentTimeMillis();
		String url = null;
		boolean USER_API = ((UTKActivity) context).utkApplication.API_STATUS >= 2;
		// Only types 1 to 6 assign a URL.
		switch (type) {
			case 1:
				url = API.getUrl(String.format(API.URL_MAP_GET, id), USER_API);
				break;
			case 2:
				url = API.getUrl(String.format(API.URL_MOD_GET, id), USER_API);
				break;
			case 3:
				url = API.getUrl(String.format(API.URL_SEED_GET, id), USER_API);
				break;
			case 4:
				url = API.getUrl(String.format(API.URL_SERVER_GET, id), USER_API);
				break;
			case 5:
				url = API.getUrl(String.format(API.URL_SKIN_GET, id), USER_API);
				break;
			case 6:
				url = API.getUrl(String.format(API.URL_TEXTUREPACK_GET, id), USER_API);
				break;
		}

		// A final copy is needed because the anonymous callback captures it.
		final String finalUrl = url;
		ResponseFuture<String> future;
		// noCache bypasses Ion's response cache, so each call reaches the server.
		Builders.Any.B requestBuilder = Ion.with(context).load(url).noCache();
		// Credentials are attached only when USER_API is off and a user id and token exist;
		// otherwise a plain request is sent.
		if (!USER_API && userId != 0 && !TextUtils.isEmpty(token)) {
			future = requestBuilder.setMultipartParameter("me", Long.toString(userId)).setMultipartParameter("token", TextUtils.isEmpty(token) ? "" : token).asString();
		} else {
			future = requestBuilder.asString();
		}

		future.setCallback(new FutureCallback<String>() {

			@Override public void onCompleted(Exception exception, String response) {
				if (contentListener != null) {
					if (exception == null && !TextUtils.isEmpty(response) && !response.startsWith("<!DOCTYPE html>")) {
						try {
							JSONObject object = new JSONObject(response);
							if (object.getInt("success") == 1 && object.getInt("code") == 200) {
								// loadFinished receives whatever getContent returns, including
								// null when no known type array is present.
								Content content = getContent(object);
								contentListener.loadFinished(null, content);
								sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - timeStart, finalUrl, "Success");
								return;
							} else if (object.getInt("code") == 404) {
								contentListener.empty();
								sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - timeStart, finalUrl, "Empty");
								return;
							} else {
								contentListener.error(null, object.getInt("code"), object.getString("message"));
							}
						} catch (JSONException ex) {
							contentListener.error(ex, 0, ex.getLocalizedMessage());
						}
					} else if(!TextUtils.isEmpty(response) && response.startsWith("<!DOCTYPE html>")) {
						contentListener.error(null, 928, "They are trying to show you a HTML Site.");
						Helper.showErrorPage(context, finalUrl, response);
					} else {
						contentListener.error(exception, 0, exception != null && !TextUtils.isEmpty(exception.getLocalizedMessage()) ? exception.getLocalizedMessage() : "No exception Message.");
					}
					sendTimingEvent(context, "Load Single Content", System.currentTimeMillis() - timeStart, finalUrl, "Error");
				}
			}
		});
	}

	/**
	 * The format arguments go in the order type, userId, page. The resulting URL passes through
	 * the same API.getUrl step as every list request in getContentList(Context, String).
	 */
	public void getContentListFeed(final Context context, long userId, int type, int page) {
		String url = String.format(API.URL_GET_FEED, type, userId, page);
		getContentList(context, url);
	}

	/**
	 * The first flag is true when viewing another user's content and the second when viewing one's
	 * own. The formatted URL is then given to getContentList, which applies API.getUrl again.
	 */
	public void getContentListUser(final Context context, long userId, int type, int page, long me) {
		String url = String.format(API.getUrl(API.URL_GET_USER_CONTENT, (!(userId == me)), (userId == me)), userId, type, page);
		getContentList(context, url);
	}

	/**
	 * Categories 1001 to 1004 choose the featured, top new, top and trending lists, which take
	 * only the page. Any other category is treated as a category id with page and sort. For
	 * example, type 2 with category 1003 and page 4 formats URL_MODS_GET_TOP with 4, while type 2
	 * with category 7 formats URL_MODS_GET_LIST with 7, page and sort.
	 */
	public void getContentList(final Context context, int type, int category, int page, int sort) {
		String url;
		switch (type) {
			case 1:
				switch (category) {
					case 1001:
						url = String.format(API.URL_MAPS_GET_FEATURED, page);
						break;
					case 1002:
						url = String.format(API.URL_MAPS_GET_TOP_NEW, page);
						break;
					case 1003:
						url = String.format(API.URL_MAPS_GET_TOP, page);
						break;
					case 1004:
						url = String.format(API.URL_MAPS_GET_TRENDING, page);
						break;
					default:
						url = String.format(API.URL_MAPS_GET_LIST, category, page, sort);
						break;
				}
				break;
			case 2:
				switch (category) {
					case 1001:
						url = String.format(API.URL_MODS_GET_FEATURED, page);
						break;
					case 1002:
						url = String.format(API.URL_MODS_GET_TOP_NEW, page);
						break;
					case 1003:
						url = String.format(API.URL_MODS_GET_TOP, page);
						break;
					case 1004:
						url = String.format(API.URL_MODS_GET_TRENDING, page);
						break;
					default:
						url = String.format(API.URL_MODS_GET_LIST, category, page, sort);
						break;
				}
				break;
			case 3:
				switch (category) {
					case 1001:
						url = String.format(API.URL_SEEDS_GET_FEATURED, page);
						break;
					case 1002:
						url = String.format(API.URL_SEEDS_GET_TOP_NEW, page);
						break;
					case 1003:
						url = String.format(API.URL_SEEDS_GET_TOP, page);
						break;
					case 1004:
						url = String.format(API.URL_SEEDS_GET_TRENDING, page);
						break;
					default:
						url = String.format(API.URL_SEEDS_GET_LIST, category, page, sort);
						break;
				}
				break;
			case 4:
				switch (category) {
					case 1001:
						url = String.format(API.URL_SERVERS_GET_FEATURED, page);
						break;
					case 1002:
						url = String.format(API.URL_SERVERS_GET_TOP_NEW, page);
						break;
					case 1003:
						url = String.format(API.URL_SERVERS_GET_TOP, page);
						break;
					case 1004:
						url = String.format(API.URL_SERVERS_GET_TRENDING, page);
						break;
					default:
						url = String.format(API.URL_SERVERS_GET_LIST, category, page, sort);
						break;
				}
				break;
			case 5:
				switch (category) {
					case 1001:
						url = String.format(API.URL_SKINS_GET_FEATURED, page);
						break;
					case 1002:
						url = String.format(API.URL_SKINS_GET_TOP_NEW, page);
						break;
					case 1003:
						url = String.format(API.URL_SKINS_GET_TOP, page);
						break;
					case 1004:
						url = String.format(API.URL_SKINS_GET_TRENDING, page);
						break;
					default:
						url = String.format(API.URL_SKINS_GET_LIST, category, page, sort);
						break;
				}
				break;
			case 6:
				switch (category) {
					case 1001:
						url = String.format(API.URL_TEXTUREPACKS_GET_FEATURED, page);
						break;
					case 1002:
						url = String.format(API.URL_TEXTUREPACKS_GET_TOP_NEW, page);
						break;
					case 1003:
						url = String.format(API.URL_TEXTUREPACKS_GET_TOP, page);
						break;
					case 1004:
						url = String.format(API.URL_TEXTUREPACKS_GET_TRENDING, page);
						break;
					default:
						url = String.format(API.URL_TEXTUREPACKS_GET_LIST, category, page, sort);
						break;
				}
				break;
			// An unknown type reports error 6551 with the parameters in the exception text and
			// sends no request. The return is needed because url would otherwise be unassigned at
			// the call below.
			default:
				contentListener.error(new MalformedURLException("No url could be built for parameters: " + type + ";" + category + ";" + page + ";" + sort), 6551, "That's an error that should never happened, but still happened to you. Please report this.");
				return;
		}
		getContentList(context, url);
	}

	/**
	 * List requests use API.getUrl with the flag on from API_STATUS 1, a lower threshold than the
	 * 2 used for single items. The context must still be a UTKActivity for the cast, although Ion
	 * is given the application context.
	 */
	public void getContentList(final Context context, String url) {
		final long timeStart = System.currentTimeMillis();
		String finalUrl = API.getUrl(url, ((UTKActivity) context).utkApplication.API_STATUS >= 1);
		Ion.with(context.getApplicationContext()).load(finalUrl).asString().setCallback(new FutureCallback<String>() {
			@Override public void onCompleted(Exception exception, String response) {
				if (contentListener != null) {
					if (exception == null && !TextUtils.isEmpty(response) && !response.startsWith("<!DOCTYPE html>")) {
						try {
							JSONObject object = new JSONObject(response);
							if (object.getInt("success") == 1 && object.getInt("code") == 200) {
								// The items sit under the "content" key, which may hold several
								// type arrays at once.
								List<Content> contents = getContentList(object.getJSONObject("content"));
								contentListener.loadFinished(null, contents);
								// Timing events record the URL passed in, not the one rewritten by
								// API.getUrl.
								sendTimingEvent(context, "Load Content List", System.currentTimeMillis() - timeStart, url, "Success");
								return;
							} else if (object.getInt("code") == 404) {
								contentListener.empty();
								sendTimingEvent(context, "Load Content List", System.currentTimeMillis() - timeStart, url, "Empty");
								return;
							} else {
								contentListener.error(null, object.getInt("code"), object.getString("message"));
							}
						} catch (JSONException ex) {
							// The raw server body is appended to the parse error so that malformed
							// responses can be inspected.
							contentListener.error(ex, 0, ex.getLocalizedMessage() + " Server Response: " + response);
						}
					} else if(!TextUtils.isEmpty(response) && response.startsWith("<!DOCTYPE html>")) {
						contentListener.error(null, 928, "They are trying to show you a HTML Site.");
						Helper.showErrorPage(context, url, response);
					} else {
						contentListener.error(exception, 0, exception != null && !TextUtils.isEmpty(exception.getLocalizedMessage()) ? exception.getLocalizedMessage() : "No exception Message.");
					}
					sendTimingEvent(context, "Load Content List", System.currentTimeMillis() - timeStart, url, "Error");
				}
			}
		});
	}

	/**
	 * Returns this for chaining, such as new GetContent().setLoadListener(l).getContentList(ctx,
	 * url).
	 */
	public GetContent setLoadListener(GetContentListener listener) {
		this.contentListener = listener;
		return this;
	}

	/**
	 * Uses the application's shared tracker when the application is a UTKApplication; otherwise it
	 * creates a new tracker from R.xml.global_tracker on every call.
	 */
	private void sendTimingEvent(Context context, String eventCategory, long ms, String eventVariable, String eventLabel) {
		Tracker tracker;
		if (context.getApplicationContext() instanceof UTKApplication) {
			tracker = (((UTKApplication) context.getApplicationContext()).getTracker());
		} else {
			tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
		}

		// Strip the API host and the user id from the tracked url
		if (eventVariable.startsWith(Constants.PROTOCOL + "api.content-portal.example")) {
			eventVariable = eventVariable.replaceFirst("(" + Constants.PROTOCOL + "api.content-portal.example)", "");
			// This removes only the "me=" pair and leaves its separators in place, so
			// "/list?me=123&page=2" becomes "/list?&page=2".
			eventVariable = eventVariable.replaceAll("(me=)([0-9]+)", "");
		}

		// Sends one timing hit: the category names the request kind, the value is the elapsed
		// milliseconds, the variable is the stripped URL and the label is Success, Empty or Error.
		tracker.send(new HitBuilders.TimingBuilder().setCategory(eventCategory).setValue(ms).setVariable(eventVariable).setLabel(eventLabel).build());
	}
}
