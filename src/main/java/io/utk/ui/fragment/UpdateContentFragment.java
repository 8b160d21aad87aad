/*
 * Lets a signed-in user upload a new version of an existing map, mod, skin or texture pack. The
 * host builds the fragment with newInstance; onResume loads the content's stored progress and
 * adapts the layout to its type. The choose-file button opens a picker for that type, which fills
 * one of the file fields; map and mod folders are first compressed on background tasks. The submit
 * button checks the version, changelog and chosen file, then doSubmit sends everything as one
 * multipart request and reacts to the JSON reply. One non-cancelable progress dialog is shared by
 * both compression tasks and the upload.
 */
package io.utk.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.content.PickContent;
import io.utk.content.model.Content;
import io.utk.content.model.Map;
import io.utk.content.model.Mod;
import io.utk.content.model.Skin;
import io.utk.content.model.TexturePack;
import io.utk.content.model.local.LocalMap;
import io.utk.content.model.local.LocalMod;
import io.utk.content.model.local.LocalSkin;
import io.utk.content.model.local.LocalTexturePack;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both buttons. content and user are assigned only in newInstance,
 * so every entry point returns early while content is null.
 */
public class UpdateContentFragment extends Fragment implements View.OnClickListener {

	private UTKActivity				utkActivity;
	
	/**
	 * Its getContentType value picks the branch in every switch below, and onResume casts it to
	 * the matching model subtype to read progress.
	 */
	private Content					content;
	/**
	 * Provides the uid and token sent with the upload and the name and uid embedded when a map is
	 * compressed.
	 */
	private LoggedInUser			user;

	private File					mapFile;
	/**
	 * The map file that is actually uploaded. It is set either straight from an sdcard pick, which
	 * is taken as already compressed, or from the output path of CompressMapTask.
	 */
	private File					compressedMapFile;
	private File					modFile;
	private File					skinFile;
	private File					texturePackFile;

	/**
	 * Major, minor and patch parts, in that order, sent as version_major, version_minor and
	 * version_patch. Each must be a non-empty integer before submitting.
	 */
	private EditText[]				etVersion	= new EditText[3];
	private FloatLabeledEditText	etChangelog;
	
	private TextView				tvFilePath;
	private TextView				tvProgressTitle, tvProgress;
	/**
	 * The selected item is sent as "target" for every type, even though its row is only made
	 * visible for mods and texture packs.
	 */
	private Spinner					targetVersion;
	/**
	 * Its value is sent as the "progress" field. The listener set in onCreateView mirrors it into
	 * tvProgress.
	 */
	private SeekBar					contentProgress;
	private Button					btnChooseFile;
	private Button					btnSubmit;

	/**
	 * Shared by both compression tasks and the upload, so only one of them should run at a time.
	 */
	private ProgressDialog			progressDialog;

	/**
	 * Sets the fields directly rather than through a Bundle, so the instance only works while
	 * these references are held.
	 */
	public static UpdateContentFragment newInstance(Content content, LoggedInUser user) {
		UpdateContentFragment fragment = new UpdateContentFragment();

		fragment.content = content;
		fragment.user = user;

		return fragment;
	}

	/**
	 * Walks the view tree depth-first. It recurses into every nested ViewGroup and shakes only
	 * EditText leaves that Helper reports as empty, which flags every blank field at once.
	 */
	private static void shakeAll(ViewGroup layout) {
		int viewCount = layout.getChildCount();

		for (int i = 0; i < viewCount; i++) {
			View child = layout.getChildAt(i);

			if (child instanceof ViewGroup) shakeAll((ViewGroup) child); 
			else if (child instanceof EditText) if (Helper.isEmpty((EditText) child)) shake(child);
		}
	}

	/**
	 * Plays a shake animation on the view after a 100 ms delay.
	 */
	private static void shake(View view) {
		YoYo.with(Techniques.Shake).delay(100).playOn(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The upload callback uses it to go back after a successful update.
		utkActivity = (UTKActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.layout_content_update, container, false);

		etVersion[0] = (EditText) mainView.findViewById(R.id.layout_update_content_version_1);
		etVersion[1] = (EditText) mainView.findViewById(R.id.layout_update_content_version_2);
		etVersion[2] = (EditText) mainView.findViewById(R.id.layout_update_content_version_3);

		etChangelog = (FloatLabeledEditText) mainView.findViewById(R.id.layout_update_content_changelog);

		tvFilePath = (TextView) mainView.findViewById(R.id.layout_update_content_file_path);
		tvProgressTitle = (TextView) mainView.findViewById(R.id.layout_update_content_progress_title);
		tvProgress = (TextView) mainView.findViewById(R.id.layout_update_content_progress_count);

		targetVersion = (Spinner) mainView.findViewById(R.id.layout_update_content_target_version_spinner);
		contentProgress = (SeekBar) mainView.findViewById(R.id.layout_update_content_progress_seekbar);
		btnChooseFile = (Button) mainView.findViewById(R.id.layout_update_content_file_choose_btn);

		btnSubmit = (Button) mainView.findViewById(R.id.layout_update_content_submit_btn);

		// Setting it non-cancelable keeps the user from dismissing it with back while a
		// compression or upload is still running.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);

		// Both buttons route to onClick below, which tells them apart by view id.
		ViewUtils.ripple(btnChooseFile).setOnClickListener(this);
		ViewUtils.ripple(btnSubmit).setOnClickListener(this);

		contentProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Shows the value as a percentage label, e.g. 40 becomes "40%". It also fires when
				// onResume calls setProgress, so the label matches the restored value.
				tvProgress.setText(progress + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the progress value and the layout are refreshed each time the
		// fragment returns to the foreground.
		if (content == null) return;

		// Content types: 1 = map, 2 = mod, 5 = skin, 6 = texture pack
		if ((content.getContentType() == 1) || (content.getContentType() == 2)
				|| (content.getContentType() == 5) || (content.getContentType() == 6)) {
			// Stays 0 only if no case matches, which the enclosing type check rules out.
			int progress = 0;

			switch (content.getContentType()) {
				case 6:
					progress = ((TexturePack) content).getProgress();
					break;
				case 1:
					progress = ((Map) content).getProgress();
					break;
				case 2:
					progress = ((Mod) content).getProgress();
					break;
				case 5:
					progress = ((Skin) content).getProgress();
					break;
			}

			// Restores the content's last saved progress before the layout is adjusted.
			contentProgress.setProgress(progress);

			prepareLayout();
		}
	}

	@Override
	public void onClick(View v) {
		// Without content there is no type to choose a picker for and nothing to submit.
		if (content == null) return;

		switch (v.getId()) {
			// Opens the picker that matches the content type; any other type does nothing.
			case R.id.layout_update_content_file_choose_btn:
				switch (content.getContentType()) {
					case 1:
						showMapPicker();
						break;
					case 2:
						showModPicker();
						break;
					case 5:
						showSkinPicker();
						break;
					case 6:
						showTexturePackPicker();
						break;
				}

				break;
			case R.id.layout_update_content_submit_btn:
				submitContent();
				break;
		}
	}

	private void prepareLayout() {
		// Hides all three optional rows first, then the switch below shows only the rows that
		// apply to this type.
		if (content == null) return;

		((ViewGroup) contentProgress.getParent()).setVisibility(View.GONE);
		((ViewGroup) targetVersion.getParent()).setVisibility(View.GONE);
		((ViewGroup) btnChooseFile.getParent()).setVisibility(View.GONE);

		// Replaces the %contentName% token with the title for this type, e.g. type 5 uses
		// CONTENT_TITLES[4]. Once replaced the token is gone, so later onResume calls leave these
		// texts unchanged.
		tvFilePath.setText(tvFilePath.getText().toString().trim()
				.replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));

		tvProgressTitle.setText(tvProgressTitle.getText().toString().trim()
				.replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));

		btnChooseFile.setText(btnChooseFile.getText().toString().trim()
				.replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));

		btnSubmit.setText(btnSubmit.getText().toString().trim()
				.replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[content.getContentType() - 1]));

		// Maps and skins get the progress bar and the file chooser. Mods and texture packs also
		// get the target-version spinner.
		switch (content.getContentType()) {
			case 1:
				((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
				((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);

				break;
			case 2:
				((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
				((ViewGroup) targetVersion.getParent()).setVisibility(View.VISIBLE);
				((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);

				break;
			case 5:
				((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
				((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);

				break;
			case 6:
				((ViewGroup) contentProgress.getParent()).setVisibility(View.VISIBLE);
				((ViewGroup) targetVersion.getParent()).setVisibility(View.VISIBLE);
				((ViewGroup) btnChooseFile.getParent()).setVisibility(View.VISIBLE);

				break;
		}
	}

	private void submitContent() {
		if (content == null) return;

		// Shakes every empty field before any check, so missing inputs are flagged even when a
		// later check fails first.
		if (getView() instanceof ViewGroup) shakeAll((ViewGroup) getView());
		// All three parts must be non-empty and pass NumberUtils.isInteger after trimming, e.g.
		// "1", "2", "x" fails on the third part and only shows the toast.
		if ((Helper.isEmpty(etVersion[0])) || (Helper.isEmpty(etVersion[1])) || (Helper.isEmpty(etVersion[2])) ||
			(!NumberUtils.isInteger(etVersion[0].getText().toString().trim())) ||
			(!NumberUtils.isInteger(etVersion[1].getText().toString().trim())) ||
			(!NumberUtils.isInteger(etVersion[2].getText().toString().trim()))) Toast.makeText(getActivity(), "You have to enter a new version number", Toast.LENGTH_LONG).show();
		else {
			// The changelog is checked only after the version passes, and its length must fall in
			// the 10 to 255 range Helper.checkLength is given.
			if (Helper.isEmpty(etChangelog)) etChangelog.setError("Enter a Changelog here");
			else if (!Helper.checkLength(etChangelog.getTextString(), 10, 255)) etChangelog.setError("You should use between 10 and 255 characters");
			else {
				switch (content.getContentType()) {
					case 1:
						// The compressed map must be an existing regular file of at least 1024
						// bytes, otherwise the user is told to pick again.
						if ((compressedMapFile == null) || (!compressedMapFile.isFile()) || (compressedMapFile.length() < 1024)) {
							Helper.showErrorAlert(getActivity(),
									"Something is wrong with your selected Map, please try choosing one again.",
									null, true);

							return;
						}

						progressDialog.setMessage("Submitting Map...");

						break;
					case 2:
						// A mod only has to be an existing file of at least 32 bytes.
						if ((modFile == null) || (!modFile.isFile()) || (modFile.length() < 32)) {
							Helper.showErrorAlert(getActivity(),
									"Something is wrong with your selected Mod, please try choosing one again.",
									null, true);

							return;
						}

						progressDialog.setMessage("Submitting Mod...");

						break;
					case 5:
						// Skin validity is left to Skin.isValidSkin after the existence checks.
						if ((skinFile == null) || (!skinFile.isFile()) || (!Skin.isValidSkin(skinFile))) {
							Helper.showErrorAlert(getActivity(), "Your selected Skin is invalid.", null, true);

							return;
						}

						progressDialog.setMessage("Submitting Skin...");

						break;
					case 6:
						// A texture pack must end in ".zip" and be at least 1024 bytes.
						if ((texturePackFile == null) || (!texturePackFile.isFile()) || (!texturePackFile.getName().endsWith(".zip")) || (texturePackFile.length() < 1024)) {
							Helper.showErrorAlert(getActivity(), "The selected Texture Pack is invalid.", null, true);

							return;
						}

						progressDialog.setMessage("Submitting Texture Pack...");

						break;
					// Other types return before the dialog is shown or anything is sent.
					default:
						return;
				}

				// Shown as indeterminate while the request starts; Ion's uploadProgressDialog then
				// reports upload progress on the same dialog.
				progressDialog.setIndeterminate(true);
				progressDialog.show();

				doSubmit();
			}
		}
	}

	private void doSubmit() {
		// The update URL is filled with the content type first and the content id second.
		final String requestUrl = String.format(API.URL_CONTENT_UPDATE, content.getContentType(), content.getId());

		// The multipart field name and the file follow the same type switch as the validation in
		// submitContent, so each type uploads the file it was checked against.
		String contentKey = null;
		File contentValue = null;

		switch (content.getContentType()) {
			case 1:
				contentKey = "map";
				contentValue = compressedMapFile;

				break;
			case 2:
				contentKey = "mod";
				contentValue = modFile;

				break;
			case 5:
				contentKey = "skin";
				contentValue = skinFile;

				break;
			case 6:
				contentKey = "texturepack";
				contentValue = texturePackFile;

				break;
			default:
				return;
		}

		// Sends the file with progress, changelog, target, the three version parts and the user's
		// uid and token in a single multipart request, with caching turned off.
		Builders.Any.M ionBuilder = Ion.with(getActivity()).load(requestUrl).uploadProgressDialog(progressDialog).noCache()
				.setMultipartFile(contentKey, contentValue)
				.setMultipartParameter("progress", Integer.toString(contentProgress.getProgress()))
				.setMultipartParameter("changelog", etChangelog.getTextString().trim())
				.setMultipartParameter("target", (String) targetVersion.getItemAtPosition(targetVersion.getSelectedItemPosition()))
				.setMultipartParameter("version_major", etVersion[0].getText().toString().trim())
				.setMultipartParameter("version_minor", etVersion[1].getText().toString().trim())
				.setMultipartParameter("version_patch", etVersion[2].getText().toString().trim())
				.setMultipartParameter("me", Long.toString(user.getUid()))
				.setMultipartParameter("token", user.getToken());

		// The reply is read as a raw string so that HTML error pages can be told apart from JSON.
		ionBuilder.asString().setCallback(new FutureCallback<String>() {

			@Override
			public void onCompleted(Exception ex, String result) {
				// Returns if the fragment is no longer attached, because the branches below need
				// getActivity and the views.
				if (!UpdateContentFragment.this.isAdded() || UpdateContentFragment.this.isDetached() || UpdateContentFragment.this.isRemoving()) return;

				// The dialog is closed before any toast, alert or back navigation.
				if ((progressDialog != null) && (progressDialog.isShowing())) progressDialog.cancel();

				// Only a non-empty reply without an error that does not start with an HTML doctype
				// is parsed as JSON. An error, or an empty reply, falls through to the generic
				// alert.
				if ((ex == null) && (!TextUtils.isEmpty(result)) && (!result.startsWith("<!DOCTYPE html>"))) {
					try {
						JSONObject json = new JSONObject(result);

						// Success needs both success == 1 and code == 200. The fragment then
						// leaves through the activity's back handling.
						if ((json.getInt("success") == 1) && (json.getInt("code") == 200)) {
							Toast.makeText(getActivity(), "Updated!", Toast.LENGTH_LONG).show();

							utkActivity.onBackPressed();
						} else if ((json.getInt("success") == 0) && (json.getInt("code") == 429)) {
							Toast.makeText(getActivity(), "You're trying to submit too fast. Try again later.", Toast.LENGTH_LONG).show();
						} else {
							Helper.showErrorAlert(getActivity(), json.getString("message") + "\n\nError Code: "
									+ json.getInt("code"), null, true);
						}
					} catch (JSONException jsonex) {
						Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", jsonex, true);
					}
				} else if ((!TextUtils.isEmpty(result)) && (result.startsWith("<!DOCTYPE html>"))) {
					// An HTML reply is shown as a page together with the request URL.
					Helper.showErrorPage(getActivity(), requestUrl, result);
				} else Helper.showErrorAlert(getActivity(), "Something went wrong.", ex, true);
			}
		});
	}

	private void showMapPicker() {
		mapFile = null;

		// "Pick from sdcard" is always entry 0, so list index n maps to maps[n - 1].
		ArrayList<String> availableMaps = new ArrayList<>();
		LocalMap[] maps = ContentUtil.getMaps();

		if (maps.length == 0);
		availableMaps.add("Pick from sdcard");

		for (LocalMap map : maps) {
			availableMaps.add(map.getName());
		}

		new AlertDialog.Builder(getActivity()).setTitle("Select a " + AddContentTabs.CONTENT_TITLES[0])
				.setCancelable(true)
				.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, availableMaps), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Entry 0 opens a file browser starting at external storage; the picked
						// file is uploaded as-is without compression.
						if (which == 0) {
							new PickContent().setListener(new PickContent.PickerListener() {

								@Override
								public void filePicked(File file) {
									// Only an existing regular file is accepted, and its size is
									// shown next to its path.
									if ((file.exists()) && (file.isFile())) {
										compressedMapFile = file;

										tvFilePath.setVisibility(View.VISIBLE);
										tvFilePath.setText(compressedMapFile.getAbsolutePath() + " ("
												+ NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ")");
									} else Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " + file.getAbsolutePath(), null, true);
								}
							}).showDialog(getActivity(), Environment.getExternalStorageDirectory());
						} else {
							// E.g. tapping the third row (which = 2) selects maps[1].
							File fileToCompress = maps[which - 1].getFile();

							// A local map must be a non-empty directory, which is then compressed
							// off the main thread.
							if ((fileToCompress.exists()) && (fileToCompress.isDirectory()) && (fileToCompress.listFiles().length > 0)) {
								new CompressMapTask().execute(fileToCompress);
							} else Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " + fileToCompress.getAbsolutePath(), null, true);
						}
					}
				}).show();
	}

	private void showModPicker() {
		modFile = null;

		ArrayList<String> availableMods = new ArrayList<>();
		LocalMod[] mods = ContentUtil.getMods();

		if (mods.length == 0);
		availableMods.add("Pick from sdcard");

		for (LocalMod mod : mods) {
			availableMods.add(mod.getName());
		}

		new AlertDialog.Builder(getActivity()).setTitle("Select a " + AddContentTabs.CONTENT_TITLES[1])
				.setCancelable(true)
				.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, availableMods), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							new PickContent().setListener(new PickContent.PickerListener() {

								@Override
								public void filePicked(File file) {
									if ((file.exists()) && (file.isFile())) {
										modFile = file;

										tvFilePath.setVisibility(View.VISIBLE);
										tvFilePath.setText(file.getAbsolutePath());
									} else Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);
								}
							}).showDialog(getActivity(), Environment.getExternalStorageDirectory());
						} else {
							// The folder is found by the displayed name inside
							// ContentUtil.MOD_DIRECTORY, so the name must match the folder name.
							File fileToUpload = new File(ContentUtil.MOD_DIRECTORY, availableMods.get(which));

							if ((fileToUpload.exists()) && (fileToUpload.isDirectory()) && (fileToUpload.listFiles().length > 0)) {
								// Only a non-empty mod folder is zipped. modFile stays null until
								// CompressModTask finishes.
								new CompressModTask().execute(fileToUpload);
							} else Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);
						}
					}
				}).show();
	}

	private void showSkinPicker() {
		skinFile = null;

		ArrayList<String> availableSkins = new ArrayList<>();
		LocalSkin[] skins = ContentUtil.getSkins();

		if (skins.length == 0);
		availableSkins.add("Pick from sdcard");

		for (LocalSkin skin : skins) {
			availableSkins.add(skin.getName());
		}

		new AlertDialog.Builder(getActivity()).setTitle("Select a " + AddContentTabs.CONTENT_TITLES[4])
				.setCancelable(true)
				.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, availableSkins), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							new PickContent().setListener(new PickContent.PickerListener() {

								@Override
								public void filePicked(File file) {
									if ((file.exists()) && (file.isFile())) {
										skinFile = file;

										tvFilePath.setVisibility(View.VISIBLE);
										tvFilePath.setText(file.getAbsolutePath());
									} else Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
								}
							}).showDialog(getActivity(), Environment.getExternalStorageDirectory());
						} else {
							// Local skins are used as-is, with no compression step, once they
							// resolve to an existing file.
							File fileToUpload = new File(ContentUtil.SKIN_DIRECTORY, availableSkins.get(which));

							if ((fileToUpload.exists()) && (fileToUpload.isFile())) {
								skinFile = fileToUpload;

								tvFilePath.setVisibility(View.VISIBLE);
								tvFilePath.setText(fileToUpload.getAbsolutePath());
							} else Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
						}
					}
				}).show();
	}

	private void showTexturePackPicker() {
		texturePackFile = null;

		ArrayList<String> availableTexturePacks = new ArrayList<>();
		LocalTexturePack[] texturePacks = ContentUtil.getTexturePacks();

		if (texturePacks.length == 0);
		availableTexturePacks.add("Pick from sdcard");

		for (LocalTexturePack texturePack : texturePacks) {
			availableTexturePacks.add(texturePack.getName());
		}

		new AlertDialog.Builder(getActivity()).setTitle("Select a " + AddContentTabs.CONTENT_TITLES[5])
				.setCancelable(true).setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, availableTexturePacks), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							new PickContent().setListener(new PickContent.PickerListener() {

								@Override
								public void filePicked(File file) {
									if ((file.exists()) && (file.isFile())) {
										texturePackFile = file;

										tvFilePath.setVisibility(View.VISIBLE);
										tvFilePath.setText(file.getAbsolutePath());
									} else Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
								}
							}).showDialog(getActivity(), Environment.getExternalStorageDirectory());
						} else {
							// Local texture packs are also taken directly. The .zip and size
							// checks happen only at submit.
							File fileToUpload = new File(ContentUtil.TEXTUREPACK_DIRECTORY, availableTexturePacks.get(which));

							if ((fileToUpload.exists()) && (fileToUpload.isFile())) {
								texturePackFile = fileToUpload;

								tvFilePath.setVisibility(View.VISIBLE);
								tvFilePath.setText(fileToUpload.getAbsolutePath());
							} else Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
						}
					}
				}).show();
	}

	/**
	 * Turns a map folder into an uploadable file off the main thread. It reports either the output
	 * path or a "FAIL" prefixed message to onPostExecute.
	 */
	private class CompressMapTask extends AsyncTask<File, Integer, String> {

		@Override
		public void onPreExecute() {
			// Shows the shared dialog as determinate while compressing.
			progressDialog.setMessage("Compressing Map...");
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(File... params) {
			String result = null;

			try {
				// The compressor is given a "name|uid" string, e.g. uid 42 ends in "|42", and the
				// absolute path of its result becomes the task result.
				result = MapUtil.compressMapSynchronous(getActivity(), params[0], user.getName() + "|" + user.getUid()).getAbsolutePath();
			} catch (Exception e) {
				LogUtils.log(CompressMapTask.class, "Failed to compress Map.", e);

				// Failures are reported as "FAIL <message>" instead of a path
				result = "FAIL" + " " + e.getLocalizedMessage();
			}

			return result;
		}

		@Override
		public void onPostExecute(String result) {
			// onPostExecute runs on the main thread, so it can close the dialog and update the
			// views directly.
			progressDialog.cancel();

			// Removes only the first "FAIL", so "FAIL disk full" is shown as " disk full".
			if (result.startsWith("FAIL")) {
				Helper.showErrorAlert(getActivity(), result.replaceFirst("(FAIL)", ""), null, true);
			} else {
				compressedMapFile = new File(result);

				tvFilePath.setVisibility(View.VISIBLE);
				tvFilePath.setText(compressedMapFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Zips a mod folder off the main thread and reports the same path or "FAIL" result as
	 * CompressMapTask.
	 */
	private class CompressModTask extends AsyncTask<File, Integer, String> {

		@Override
		public void onPreExecute() {
			progressDialog.setMessage("Compressing Mod...");
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(File... params) {
			try {
				// The zip is written to the app's external files directory and named after the
				// folder, e.g. folder "Foo" becomes "Foo.zip".
				return Helper.zipFolder(params[0], new File(getActivity().getExternalFilesDir(null), params[0].getName() + ".zip")).getAbsolutePath();
			} catch (Exception e) {
				LogUtils.log(CompressModTask.class, "Failed to compress Mod.", e);
				return "FAIL " + e.getLocalizedMessage();
			}
		}

		@Override
		public void onPostExecute(String result) {
			// On success the zip becomes modFile, which submitContent then checks for existence
			// and a minimum size.
			progressDialog.cancel();
			if (result.startsWith("FAIL")) {
				Helper.showErrorAlert(getActivity(), result.replaceFirst("(FAIL)", ""), null, true);
			} else {
				modFile = new File(result);
				tvFilePath.setVisibility(View.VISIBLE);
				tvFilePath.setText(modFile.getAbsolutePath());
			}
		}
	}
}
