/*
 * Lists the texture pack projects stored under ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS in a
 * grid and opens the editor fragment on one of them. load runs on every resume and after each
 * rename or delete choice. It first moves project entries from an older external-storage folder
 * into the projects directory, then either shows the empty message or fills or refreshes the grid
 * adapter. The Open button offers an sdcard file picker or the installed packs from
 * ContentUtil.getTexturePacks. The New button picks a template URL from the installed game's
 * version code, and showNamePicker creates a project folder, downloads template.zip into it with
 * Ion and opens TexturePackCreatorFragment on the downloaded file.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.content.ContentUtil;
import io.utk.content.PickContent;
import io.utk.content.model.local.LocalTexturePack;
import io.utk.creator.texturepack.R;
import io.utk.tools.creator.texturepack.model.CreateTexturePack;
import io.utk.tools.creator.texturepack.ui.adapter.TexturePackCreatorAdapter;
import io.utk.ui.fragment.AddContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentListFragment;
import io.utk.util.API;
import io.utk.util.AppUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class TexturePackCreatorListFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Shown instead of the grid when the projects directory is missing, unreadable or empty; load
	 * switches the visibility of the two views in opposite directions.
	 */
	private TextView tvNothingFound;
	private GridView gridView;

	/**
	 * Both buttons send clicks to onClick, which tells them apart by view id.
	 */
	private Button btnOpen;
	private Button btnNew;
	@Override
	public int actionBarColor() {
		return Constants.COLOR_TEXTUREPACKS;
	}

	@Override
	public CharSequence actionBarTitle() {
		return "Created Texture Packs";
	}

	@Override
	public CharSequence actionBarSubTitle() {
		return null;
	}

	@Override
	public boolean needsInternet() {
		return false;
	}

	@Override
	public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_create_texturepack_list, container, false);

		tvNothingFound = (TextView) rootView.findViewById(R.id.layout_create_texturepack_tv_nothing_found);
		btnOpen = (Button) rootView.findViewById(R.id.layout_create_texturepack_list_open);
		btnNew = (Button) rootView.findViewById(R.id.layout_create_texturepack_list_new);
		gridView = (GridView) rootView.findViewById(R.id.gridView);

		// The fragment itself is the listener for both buttons, so the id comparison in onClick is
		// what routes each tap.
		ViewUtils.ripple(btnOpen).setOnClickListener(this);
		ViewUtils.ripple(btnNew).setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Layout is re-applied after a configuration change such as rotation; load applies it too,
		// so the first display and later ones use the same grid layout.
		ContentListFragment.fixLayout(this, gridView);
	}

	@Override
	public void onResume() {
		super.onResume();
		initActionBar();

		// Reloading on every resume means returning from the editor shows new projects and the new
		// modification order.
		load();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		int id = view.getId();

		// The Open id is tested first, so if both buttons ever had the same id, the Open path
		// would win.
		if (id == btnOpen.getId()) {
			showTexturePackPicker();
		} else if (id == btnNew.getId()) {
			showTemplateTexturePackPicker();
		}
	}

	@Override
	public void load() {
		// load is also called from dialog callbacks, which can fire after the fragment is gone;
		// nothing touches the views in that case.
		if (!isLiving()) return;

		// When the old folder does not exist, listFiles returns null and the for-each loop throws;
		// the empty catch absorbs that and loading continues.
		try {
			// move files if any exists on old directory
			for (File f : (new File(Environment.getExternalStorageDirectory(), "UTK/creator/texturepacks/projects/")).listFiles()) {
				File out = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, f.getName());
				// The target's parent is created first because File.renameTo fails when the
				// destination directory does not exist.
				out.getParentFile().mkdirs();
				f.renameTo(out);
			}
		} catch (Exception e) { /* files doesn't exists */ }

		// Each condition guards the next: listFiles returns null for a missing or unreadable
		// directory, and the length check sends an empty directory to the empty-message branch.
		if (ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.exists()
				&& ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.isDirectory()
				&& ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.listFiles() != null
				&& ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.listFiles().length > 0) {
			LogUtils.log(TexturePackCreatorListFragment.class, "Found " + ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.listFiles().length + " projects.");
			tvNothingFound.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);

			File[] files = ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS.listFiles();
			// f2's timestamp is passed before f1's, which reverses the order Helper.compare(f1,
			// f2) would give for the two modification times.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Helper.compare(f2.lastModified(), f1.lastModified());
				}
			});

			ContentListFragment.fixLayout(this, gridView);
			// On later loads the existing adapter is reused. It is unwrapped from the animation
			// decorator when present, and if the grid holds some other adapter type, load returns
			// without changing the list.
			if (gridView.getAdapter() != null && gridView.getAdapter() instanceof BaseAdapter) {
				TexturePackCreatorAdapter adapter;
				if (gridView.getAdapter() instanceof SwingBottomInAnimationAdapter) {
					adapter = (TexturePackCreatorAdapter) ((SwingBottomInAnimationAdapter) gridView.getAdapter()).getDecoratedBaseAdapter();
				} else if (gridView.getAdapter() instanceof TexturePackCreatorAdapter) {
					adapter = (TexturePackCreatorAdapter) gridView.getAdapter();
				} else {
					return;
				}

				adapter.update(Arrays.asList(files));
			} else {
				// First load only: the animation wrapper is always built, but it is installed only
				// when Constants.ENABLE_ANIMATIONS is set. The listeners below capture this
				// adapter, and later loads update the same instance, so positions still match.
				final TexturePackCreatorAdapter adapter = new TexturePackCreatorAdapter(getActivity(), Arrays.asList(files));
				SwingBottomInAnimationAdapter animatedAdapter = new SwingBottomInAnimationAdapter(adapter);
				animatedAdapter.setAbsListView(gridView);
				gridView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animatedAdapter);
				gridView.setSelector(com.uservoice.uservoicesdk.R.drawable.abc_list_selector_holo_light);
				gridView.setDrawSelectorOnTop(true);
				gridView.setVisibility(View.VISIBLE);

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The editor receives a null name and the project folder taken from the
						// adapter at the tapped position.
						utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(null, adapter.getItem(position)));
					}
				});
				gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
						// The order of these labels must match the switch cases below: index 0
						// renames and index 1 deletes.
						final String[] items = new String[]{
								"Rename",
								"Delete"
						};
						new AlertDialog.Builder(getActivity())
								.setCancelable(true)
								.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int selectionIndex) {
										switch (selectionIndex) {
											case 0:
												// The project is named after its folder and loaded
												// from disk before the rename dialog opens. A
												// failure in either step shows an error alert
												// instead of the dialog.
												File texturePack = adapter.getItem(position);
												CreateTexturePack createTexturePack = new CreateTexturePack(texturePack.getName(), texturePack);
												try {
													createTexturePack.load();
													createTexturePack.showNameChangeDialog(getActivity());
												} catch (Exception e) {
													Helper.showErrorAlert(getActivity(), "Failed to load project", e, true);
												}
												break;
											case 1:
												adapter.remove(position);
												break;
										}
										// Called after either choice, so the grid and the empty
										// message reflect the current contents of the directory.
										load();
									}
								}).show().setCanceledOnTouchOutside(true);
						// Returning true consumes the long press, so the normal item click does
						// not also open the editor.
						return true;
					}
				});
			}
		} else {
			// Covers a missing directory, an unreadable one and an empty one alike.
			LogUtils.log(TexturePackCreatorListFragment.class, "No projects found.");
			tvNothingFound.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the choice list with the sdcard entry first, followed by the names from
	 * ContentUtil.getTexturePacks in the order returned.
	 */
	private void showTexturePackPicker() {
		final ArrayList<String> availableTexturePacks = new ArrayList<>();

		final LocalTexturePack[] texturePacks = ContentUtil.getTexturePacks();
		if (texturePacks.length == 0) {
		}

		availableTexturePacks.add("Pick from sdcard");
		for (LocalTexturePack texturePack : texturePacks) {
			availableTexturePacks.add(texturePack.getName());
		}

		new AlertDialog.Builder(getActivity())
				.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[5])
				.setCancelable(true)
				.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, availableTexturePacks), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, final int selectionIndex) {
						// Index 0 is the "Pick from sdcard" entry, so index n >= 1 is the name of
						// texturePacks[n - 1], a .zip file in TEXTUREPACK_DIRECTORY.
						if (selectionIndex == 0) {
							// Browsing starts at the external storage root. Only an existing
							// regular file opens the editor; a folder or missing path shows an
							// error alert.
							new PickContent()
									.setListener(new PickContent.PickerListener() {
										@Override
										public void filePicked(File pickedTexturePack) {
											if (pickedTexturePack.exists() && pickedTexturePack.isFile()) {
												utkActivity.switchFragments(
														TexturePackCreatorFragment.newInstance(
																null,
																pickedTexturePack));
											} else {
												Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
											}
										}
									}).showDialog(getActivity(), Environment.getExternalStorageDirectory());
							// Without this return, the sdcard label would be looked up as a file
							// name below.
							return;
						}

						// The displayed name is resolved against TEXTUREPACK_DIRECTORY, so the
						// list entry and the file name must be the same string.
						File texturePack = new File(ContentUtil.TEXTUREPACK_DIRECTORY, availableTexturePacks.get(selectionIndex));

						// An installed pack only opens if it is still a file; anything else ends in
						// the error alert below.
						if (texturePack.exists() && texturePack.isFile()) {
							utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(null, texturePack));
							return;
						}

						Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
					}
				}).show();
	}

	/**
	 * When the installed game's version code reaches the first threshold, the choice dialog is
	 * skipped and template 4 is used directly. Otherwise the user picks between the two listed
	 * templates.
	 */
	private void showTemplateTexturePackPicker() {
		int versionCode = AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe");

		if (versionCode >= 760120114) {
			// API.URL_GET_TEMPLATE_TEXTUREPACK is a format string whose integer argument selects
			// the template to download.
			showNamePicker(String.format(API.URL_GET_TEMPLATE_TEXTUREPACK, 4));
			return;
		}

		final String[] availableTemplates = new String[]{
				"Beautilistic by ExampleCreator",
				"Default Minecraft PE textures (only works if Minecraft PE is installed)"
		};

		new AlertDialog.Builder(getActivity())
				.setTitle("Template Texture Pack")
				.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, availableTemplates), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int selectionIndex) {
						// The first template never downloads; choosing it always ends in this
						// alert.
						if (selectionIndex == 0) {
							Helper.showErrorAlert(getActivity(), "This texture pack does not support Minecraft PE 0.13.0 at the moment, please choose another one.", null, true);
							return;
						} else if (selectionIndex == 1) {
							// The default-textures template needs the game installed and passing
							// AppUtils.isMinecraftValid; otherwise the alert is shown and nothing
							// is downloaded.
							if (!AppUtils.isMinecraftInstalled(getActivity())
									|| !AppUtils.isMinecraftValid(getActivity())) {
								Helper.showErrorAlert(getActivity(), "Minecraft PE is not installed or not valid. Please install it from the Google Play Store for the Texture Pack Creator to work!", null, true);
								return;
							}
							int versionCode = AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe");

							if (versionCode >= 760130005) {
								showNamePicker(String.format(API.URL_GET_TEMPLATE_TEXTUREPACK, 5));
								return;
							}
						}
						// Template numbers are 1-based: choice 1 gives selectionIndex + 1 = 2.
						showNamePicker(String.format(API.URL_GET_TEMPLATE_TEXTUREPACK, selectionIndex + 1));
					}
				}).show();
	}

	/**
	 * Asks for a project name, then creates the project folder and downloads the template at
	 * templateUrl into it. An empty or blank name only shows a toast and creates nothing.
	 */
	private void showNamePicker(final String templateUrl) {
		final FloatLabeledEditText et = new FloatLabeledEditText(getActivity());
		et.setHint("Name");
		et.getEditText().setSingleLine();

		CustomDialog dialog = new CustomDialog.Builder(getActivity())
				.setTitle("Enter a Texture Pack name")
				.setPositiveColor(Constants.COLOR_MAIN)
				.setPositiveText("OK")
				.setNegativeText("Cancel")
				.setClickListener(new CustomDialog.ClickListener() {
					@Override
					public void onConfirmClick(CustomDialog customDialog) {
						if (TextUtils.isEmpty(et.getTextString().trim())) {
							Toast.makeText(getActivity(), "The name can't be empty", Toast.LENGTH_LONG).show();
						} else {
							// Helper.clean is applied to the trimmed text; this cleaned value
							// names the folder and is also passed to the editor.
							final String name = Helper.clean(et.getTextString().trim());

							File output = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, name);

							// Only one suffix attempt is made: if "MyPack" exists, the folder
							// becomes "MyPack-" followed by the current millisecond time, and it
							// is not checked again.
							if (output.exists()) {
								output = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, name + "-" + System.currentTimeMillis());
							}

							// The folder must exist before Ion writes template.zip inside it.
							output.mkdirs();

							// The dialog is not cancelable, so the user waits for the download.
							// Ion's progressDialog call reports progress into it while the
							// download runs.
							final ProgressDialog progressDialog = new ProgressDialog(getActivity());
							progressDialog.setCancelable(false);
							progressDialog.setMessage("Loading template Texture Pack...");
							progressDialog.setIndeterminate(false);
							progressDialog.setProgress(0);
							progressDialog.show();

							// output may be reassigned above, so a final copy is needed for the
							// anonymous callback to delete it on failure.
							final File finalOutput = output;
							Ion.with(getActivity())
									.load(templateUrl)
									.progressDialog(progressDialog)
									.write(new File(output, "template.zip"))
									.setCallback(new FutureCallback<File>() {
										@Override
										public void onCompleted(Exception e, File file) {
											// If the fragment is gone when the download ends, the
											// callback stops here, leaving the dialog and the
											// folder as they are.
											if (!isLiving()) return;

											if (progressDialog != null && progressDialog.isShowing()) {
												progressDialog.cancel();
											}

											// A missing file without an exception gets the generic
											// retry message. In both failure cases the new folder
											// is deleted, so a broken project does not appear in
											// the list.
											if (e != null || file == null) {
												if (e != null) {
													Helper.showErrorAlert(getActivity(), "Failed to load template Texture Pack", e, true);
												} else {
													Helper.showErrorAlert(getActivity(), "Failed to load template Texture Pack, please try again later.", null, true);
												}
												Helper.deleteRecursive(finalOutput);
												return;
											}

											LogUtils.log(TexturePackCreatorListFragment.class, "Downloaded file: " + file.getAbsolutePath() + "; size: " + file.length());

											// The editor receives the cleaned name and the
											// downloaded zip itself, not its folder; the folder
											// may carry the time suffix while the name does not.
											utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(name, file));
										}
									});
						}
					}

					// Cancel has no extra handling.
					@Override
					public void onCancelClick(CustomDialog customDialog) {

					}
				}).build();
		// The text field is attached before show so it appears as the dialog body.
		dialog.setCustomView(et).show();
	}
}
