/*
 * Collects, checks and uploads one kind of user content, chosen by an integer content type from 1
 * to 6 (map, mod, seed, server, skin and texture pack, as the submit messages show). onResume sets
 * up the text fields, shows only the controls that type uses, refills drafts from preferences and
 * applies any file passed in at creation. The pickers and activity results fill shared fields (the
 * per-type files, the screenshot list, the banner and the country) that submitContent checks in a
 * fixed order. doSubmit then sends everything as one multipart request through Ion and acts on the
 * JSON reply. Drafts are saved on each edit and on pause, and cleared after a successful upload.
 */
package io.utk.ui.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.content.PickContent;
import io.utk.content.model.Country;
import io.utk.content.model.Skin;
import io.utk.content.model.local.LocalMap;
import io.utk.content.model.local.LocalMod;
import io.utk.content.model.local.LocalSkin;
import io.utk.content.model.local.LocalTexturePack;
import io.utk.creator.texturepack.R;
import io.utk.model.LoggedInUser;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.adapter.CountryPickerAdapter;
import io.utk.util.API;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ShareUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the country, banner, screenshot, file and submit
 * buttons, and onClick dispatches on the clicked view's id.
 */
public class AddContentFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * One-based content type. prepareLayout subtracts 1 from it to index
	 * AddContentTabs.CONTENT_TITLES. It is also the suffix of every preference key and the offset
	 * of the screenshot request code, and onSaveInstanceState stores it.
	 */
	private int contentType;
	/**
	 * first is the content type the file belongs to and second is the file; initFile applies it
	 * only when first equals contentType.
	 */
	private Pair<Integer,File> initialFile;
	
	private Spinner accountSpinner;
	private Spinner targetVersion;
	private FloatLabeledEditText etName;
	private FloatLabeledEditText etSeed;
	private FloatLabeledEditText etDescription;
	private FloatLabeledEditText etVideo;
	private FloatLabeledEditText etResolution;
	private FloatLabeledEditText etIp;
	private FloatLabeledEditText etPort;
	
	private UnderlinePageIndicator indicator;
	private ViewPager viewPager;
	private TextView tvFilePath;
	private TextView tvProgress;
	private TextView tvProgressTitle;
    private TextView tvServerNameNote;
	private RelativeLayout serverLayout;
	private RelativeLayout screenshotLayout;
	private SeekBar contentProgress;
    private ImageView ivBanner;
	private Button btnChooseScreenshot;
    private Button btnChooseBanner;
	private Button btnChooseCountry;
    private Button btnChooseFile;
	private Button btnSubmit;
	/**
	 * The activity set in onCreate.
	 */
	private UTKActivity utkActivity;
	private ProgressDialog progressDialog;
	/**
	 * One-based tag numbers, each being the dialog position plus one. submitContent needs 1 to 4
	 * of them, and doSubmit empties the list after copying it, so every submission asks for tags
	 * again.
	 */
	private List<Integer> tagList;
	private File skinFile;
	private File texturePackFile;
    private File bannerFile;
    /**
     * Screenshots that passed the minimum size check; they back the pager adapter and are uploaded
     * as pics[]. The list is created anew in each onCreateView.
     */
    private List<File> screeniesList;
    private File mapFile;
	/**
	 * The file uploaded as "map": either a file picked from storage, the output of
	 * CompressMapTask, or the initial file.
	 */
	private File compressedMapFile;
	private File modFile;
	/**
	 * Country code from the country picker, sent as "country"; it stays null until a country is
	 * chosen.
	 */
	private String serverCountry;

	
	/**
	 * Fields are set directly rather than through arguments. Only contentType is restored after
	 * recreation, so initialFile is null afterwards.
	 */
	public static AddContentFragment newInstance(int contentType, Pair<Integer,File> initialFile) {

		final AddContentFragment fragment = new AddContentFragment();
        fragment.contentType = contentType;
        fragment.initialFile = initialFile;
	    return fragment;

	}		
	
	/**
	 * Recursively walks the view tree and shakes every EditText that is empty, so a failed submit
	 * shows all blank fields at once. The video field's id is skipped because video is optional:
	 * doSubmit sends video_id only when the field is filled.
	 */
	private static void shakeAll(ViewGroup viewGroup) {
	    for (int i = 0, count = viewGroup.getChildCount(); i < count; ++i) {
	        View view = viewGroup.getChildAt(i);
	        if (view instanceof ViewGroup)
	            shakeAll((ViewGroup)view);
			else if(view instanceof EditText && Helper.isEmpty(((EditText)view)))
            {
                if(view.getId() != R.id.layout_add_content_video)
                    shake(view);
            }
	    }
	}
	
	/**
	 * Plays the library's shake animation after a 100 ms delay.
	 */
	private static void shake(View v)
	{
		    YoYo.with(Techniques.Shake)
		    .delay(100)
		    .playOn(v);	
	}
	
	/**
	 * Recurses into plain ViewGroups but treats a FloatLabeledEditText as a leaf, attaching one
	 * watcher to its inner EditText. It runs on each onResume, before populateEditTexts, so the
	 * drafts restored there already pass through the watchers.
	 */
	private void addTextWatchers(ViewGroup parent)
    {
		for( int i = 0; i < parent.getChildCount(); i++ )
        {
			View child = parent.getChildAt( i );

			if( child instanceof ViewGroup && !(child instanceof FloatLabeledEditText) )
			{
				addTextWatchers((ViewGroup)child);
			}
			else if( child instanceof FloatLabeledEditText )
			{
				((FloatLabeledEditText)child).getEditText().addTextChangedListener(new CustomTextWatcher((FloatLabeledEditText)child ) );
			}
		}
    }
	
	/**
	 * Saves its field after every change and, for the resolution field only, rewrites the text
	 * into a square value.
	 */
	private class CustomTextWatcher implements TextWatcher
    {

        private EditText editText;
		private FloatLabeledEditText floatLabelededitText;


        public CustomTextWatcher(FloatLabeledEditText floatLabelededitText)
        {
            this.floatLabelededitText = floatLabelededitText;
			this.editText = floatLabelededitText.getEditText();
        }

		@Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after )
        {

        }

        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count )
        {
			// Keeps the resolution field in the form "NxN"
			if (editText.getId() == R.id.layout_add_content_texturepack_resolution) {
				// The caret position is read before the text is rewritten, so it can be restored
				// afterwards.
				int pos =  editText.getSelectionStart(); 
				// Detaching the watcher stops setText from calling onTextChanged again and
				// recursing; it is attached again once the rewrite is done.
				editText.removeTextChangedListener(this);
				// The regex removes each "x" followed by digits. For example, empty text, "32" (no
				// x) or "x16" (nothing left after removal) all become "16x16". "32x5" leaves "32"
				// and goes on to the next branch.
				if (Helper.isEmpty(editText) || !editText.getText().toString().trim().contains("x") || TextUtils.isEmpty(editText.getText().toString().trim().replaceAll("(x)([0-9]+)", ""))) {
					editText.setText("16x16");
				} else if (!Helper.isEmpty(editText)) {
					// Only a plain number left over is mirrored. "32x5" gives 32 and becomes
					// "32x32", while "32x" (an x with no digits after it is not removed) stays as
					// typed.
					if (NumberUtils.isLong(editText.getText().toString().trim().replaceAll("(x)([0-9]+)", ""))) {
						long val = Long.parseLong(editText.getText().toString().trim().replaceAll("(x)([0-9]+)", ""));
						editText.setText(val + "x" + val);
					}
				}
                editText.addTextChangedListener(this);

                // The rewritten text can be shorter than the caret position, in which case
                // setSelection throws and the caret is put at the end of the text.
                try {
                    editText.setSelection(pos);
                } catch (IndexOutOfBoundsException e) {
                    editText.setSelection(editText.length());
                }		
			}
        }
		
		@Override
		public void afterTextChanged(Editable s) {
			// Saving on every edit keeps drafts current even if onPause never runs.
			saveEditText(floatLabelededitText);
		}

    }
	
	private void saveEditText(FloatLabeledEditText editText) 
	{
		// The key is the field's hint plus "_" plus the content type, e.g. "<hint>_3" for a seed
		// form. populateEditTexts reads the same key, so each type keeps its own drafts.
		PreferenceUtils.save(getActivity(), editText.getHint() + "_" + this.contentType, editText.getTextString().trim());
	}
	
	private void clearEditTexts() 
	{
		// Blanks both each field and its stored draft. Because the resolution watcher rewrites
		// empty text, that field ends up as "16x16" rather than blank, and that value is what gets
		// saved.
		final FloatLabeledEditText[] fields = {etName,etDescription,etVideo,etSeed,etResolution,etIp,etPort};
		for (FloatLabeledEditText et : fields)
		{
			et.setText("");
			saveEditText(et);
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The key matches the one written in onSaveInstanceState; without it a recreated fragment
		// would have contentType 0.
		if (savedInstanceState != null && savedInstanceState.containsKey("AddContentFragment:ContentType")) {
			this.contentType = savedInstanceState.getInt("AddContentFragment:ContentType");
		}

		// The host must be a UTKActivity, otherwise this cast throws; its account lists and
		// switchFragments are used later.
		utkActivity = (UTKActivity)getActivity();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Only looks up views, wires the buttons and creates the shared state here; per-type setup
		// waits for onResume.
		View layout = inflater.inflate( R.layout.layout_add_content, container, false );
		
		accountSpinner = (Spinner) layout.findViewById( R.id.layout_add_content_account_spinner );
		etName = (FloatLabeledEditText) layout.findViewById( R.id.layout_add_content_name );
		etDescription = (FloatLabeledEditText) layout.findViewById( R.id.layout_add_content_description );
		etVideo = (FloatLabeledEditText) layout.findViewById( R.id.layout_add_content_video );
		etSeed = (FloatLabeledEditText) layout.findViewById( R.id.layout_add_content_seed );
		etResolution = (FloatLabeledEditText) layout.findViewById( R.id.layout_add_content_texturepack_resolution );
		etIp = (FloatLabeledEditText) layout.findViewById( R.id.layout_add_content_server_ip );
		etPort = (FloatLabeledEditText) layout.findViewById( R.id.layout_add_content_server_port );
		targetVersion = (Spinner) layout.findViewById( R.id.layout_add_content_target_version_spinner );
        ivBanner = (ImageView) layout.findViewById(R.id.layout_add_content_server_banner);
		serverLayout = (RelativeLayout) layout.findViewById( R.id.layout_add_content_server_properties_layout );
        screenshotLayout = (RelativeLayout) layout.findViewById( R.id.layout_add_content_screenshot_layout );
		viewPager = (ViewPager) layout.findViewById( R.id.layout_add_content_screenshot_viewpager );
		indicator=(UnderlinePageIndicator)layout.findViewById(R.id.layout_add_content_screenshot_indicator);
		tvServerNameNote = (TextView) layout.findViewById( R.id.layout_add_content_server_name_note );
		tvFilePath = (TextView) layout.findViewById( R.id.layout_add_content_file_path );
		tvProgressTitle = (TextView) layout.findViewById( R.id.layout_add_content_progress_title );
		tvProgress = (TextView) layout.findViewById( R.id.layout_add_content_progress_count );
		contentProgress = (SeekBar) layout.findViewById( R.id.layout_add_content_progress_seekbar );
		
		btnChooseCountry = (Button) layout.findViewById( R.id.layout_add_content_server_country_btn );
		btnChooseBanner = (Button) layout.findViewById( R.id.layout_add_content_server_banner_btn);
		btnChooseScreenshot = (Button) layout.findViewById( R.id.layout_add_content_screenshot_btn );
        btnChooseFile = (Button) layout.findViewById(R.id.layout_add_content_file_choose_btn);
		btnSubmit = (Button) layout.findViewById( R.id.layout_add_content_submit_btn );
		
		// One ProgressDialog is shared by both compression tasks and by the upload. It cannot be
		// cancelled, so it stays up until code closes it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		
		ViewUtils.ripple(btnChooseCountry).setOnClickListener(this);
		ViewUtils.ripple(btnChooseBanner).setOnClickListener(this);
		ViewUtils.ripple(btnChooseScreenshot).setOnClickListener(this);
        ViewUtils.ripple(btnChooseFile).setOnClickListener(this);
		ViewUtils.ripple(btnSubmit).setOnClickListener(this);
		
		// New lists for each view, so a rebuilt view starts with no screenshots and no tags.
		screeniesList = new ArrayList<File>();
		tagList = new ArrayList<Integer>();
		
        // Mirrors the slider as a percentage label; the same value is sent as "progress".
        contentProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvProgress.setText( progress + "%" );
			}
		});
				
		return layout;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	
		// Order matters. Filters come first, then watchers, then prepareLayout rewrites the hints
		// that populateEditTexts uses in its keys. initFile runs last so its path is the one
		// shown.
		setUpEditText();
		addTextWatchers((ViewGroup) getView() );		
		prepareLayout();
		populateEditTexts((ViewGroup) getView() );
		initFile();
	}
	
	@Override
	public void onPause()
	{
		saveEditText(etName);
		saveEditText(etDescription);

		// Name and description are saved for every type, plus the fields only that type shows; the
		// video field relies on its watcher's save.
		switch (this.contentType) {
			case 3:
				saveEditText(etSeed);
				break;
			case 6:
				saveEditText(etResolution);
				break;
			case 4:
				saveEditText(etIp);
				saveEditText(etPort);
				break;
		}

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// contentType is the only state saved here; files, tags and screenshots are not.
		outState.putInt("AddContentFragment:ContentType", this.contentType);
	}

	@Override
	public void onClick( View clickedView )
	{
		switch( clickedView.getId() )
		{
			case R.id.layout_add_content_server_country_btn:
				showCountryPicker();
				break;
			case R.id.layout_add_content_server_banner_btn:
				// Request code 18000 is used for the banner; onActivityResult below expects the
				// path in "single_path".
				final Intent pickBannerIntent = new Intent("luminous.ACTION_PICK");
				pickBannerIntent.putExtra("color", Constants.COLOR_SERVERS);
				getParentFragment().startActivityForResult(pickBannerIntent, 18000);
				break;
			case R.id.layout_add_content_screenshot_btn:
				// For example, type 1 uses 18003 and type 4 uses 18006. Because contentType is at
				// least 1, this code can never equal the banner's 18000.
				final Intent pickScreenshotsIntent = new Intent("luminous.ACTION_MULTIPLE_PICK");
				pickScreenshotsIntent.putExtra("color", BaseFragment.getColor(contentType));
				// Screenshot request code is offset by the content type
                getParentFragment().startActivityForResult(pickScreenshotsIntent, contentType + 18002);
				break;
            case R.id.layout_add_content_file_choose_btn:
                // prepareLayout shows the file button only for types 1, 2, 5 and 6, so the default
                // branch is not reached from the visible layout.
                switch (contentType) {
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
                    default:
                        Helper.showErrorAlert(getActivity(),"Magic just happened...",null,true);
                        break;
                }
                break;
            case R.id.layout_add_content_submit_btn:
                submitContent();
                break;
		}
	}
	
	@Override
    public void onActivityResult(int requestcode, int resultcode,Intent intent) {
        super.onActivityResult(requestcode, resultcode, intent);
        // Ignores results that arrive after detaching, cancelled picks and results that carry no
        // data.
        if (!isAdded() || resultcode!=Activity.RESULT_OK || intent==null)
            return;
        // Screenshot results carry every chosen path in the "all_path" string array.
        if (requestcode==contentType + 18002 && intent.hasExtra("all_path")) {
            final String[] paths=intent.getStringArrayExtra("all_path");
            if (paths.length>0) {
				// A pick of more than 20 images is rejected as a whole, and the earlier
				// screenshots are kept.
				if (paths.length>20) {
					Helper.showErrorAlert(getActivity(), "You can't choose more than 20 Images at the moment.", null, true);
				} else {
					// The pager still shows the earlier pick, so it is told of the change; a pick
					// of only small images leaves it with no page.
					if (screeniesList.size()!=0) {
						screeniesList.clear();
						viewPager.getAdapter().notifyDataSetChanged();
					}

					String smallImages = "";

					for (String path : paths) {
						File file = new File(path);
						Pair<Integer,Integer> imageSize = Helper.getBitmapSizeFromFile(file);
						int imageWidth = imageSize.first, imageHeight = imageSize.second;
						// The minimum is 400 by 200. For example, 1280x720 is kept, while 399x800
						// is listed as too small because its width is below 400.
						if (imageWidth>=400 && imageHeight>=200) {
							screeniesList.add(new File(path));
						} else {
							smallImages += path + '\n';
						}
					}

					if (!TextUtils.isEmpty(smallImages))
						Helper.showErrorAlert(getActivity(),
								"The following selected screeenshots are too small and will not be uploaded:\n\n"+smallImages+
										"\n\nYou can create screenshots with your devices built-in screenshot function or with BlockLauncher (Gear Icon -> Take Screenshot)",
								null, true);

					if (!screeniesList.isEmpty()) {
						screenshotLayout.setVisibility(View.VISIBLE);
						viewPager.setAdapter(new ScreenshotsFragmentPagerAdapter(getChildFragmentManager()));
						// The offscreen limit equals the page count, so every screenshot page
						// stays loaded.
						viewPager.setOffscreenPageLimit(screeniesList.size());
						indicator.setViewPager(viewPager);
					}
				}
            }
        } else if (requestcode==18000 && intent.hasExtra("single_path")) {
            // Only the existence of the file is checked here; size and image format are checked in
            // submitContent.
            File file=new File(intent.getStringExtra("single_path"));
            if (!file.isFile())
                Helper.showErrorAlert(getActivity(),"Invalid banner selected.",null,true);
            else {
                this.bannerFile = file;
                // Shows a preview of the chosen banner, fitted and centre-cropped, with a
                // placeholder while it loads.
                Picasso.with(getActivity()).load(this.bannerFile).placeholder(R.drawable.utk_img_placeholder_small).centerCrop().fit().into(ivBanner);
                ivBanner.setVisibility(View.VISIBLE);
            }
        }
    }
		
	/**
	 * Setting the filters replaces any earlier ones, so repeated onResume calls do not stack them.
	 * Typed names are capped at 40 characters and ports at 5 digits.
	 */
	private void setUpEditText()
	{
		etName.setHintTextColor(BaseFragment.getColor(contentType));
		etName.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
		etName.getEditText().setSingleLine();
		etName.getEditText().setTextSize(34f);
		etSeed.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		etSeed.getEditText().setSingleLine();
		etSeed.getEditText().setTextSize(20f);
		etDescription.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) });
		etDescription.getEditText().setSingleLine(false);
		etDescription.getEditText().setTextSize(20f);
		etVideo.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		etVideo.getEditText().setSingleLine();
		etVideo.getEditText().setTextSize(20f);
		etResolution.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		etResolution.getEditText().setSingleLine();
		etResolution.getEditText().setTextSize(20f);
		etIp.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(255) });
		etIp.getEditText().setSingleLine();
		etIp.getEditText().setTextSize(20f);
		etPort.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
		etPort.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		etPort.getEditText().setSingleLine();
		etPort.getEditText().setTextSize(20f);
	}

	/**
	 * Hides every optional control first, then shows what the type uses. Types 1, 2, 5 and 6 show
	 * progress and the file button, 2 and 6 also show the target version, 3 shows the seed field,
	 * 4 shows the server block, 6 shows resolution, and 5 hides screenshots.
	 */
	private void prepareLayout() {
		etSeed.setVisibility(View.GONE);
		etResolution.setVisibility(View.GONE);
        serverLayout.setVisibility(View.GONE);
		((ViewGroup)contentProgress.getParent()).setVisibility(View.GONE);
		((ViewGroup)targetVersion.getParent()).setVisibility(View.GONE);
		((ViewGroup)btnChooseFile.getParent()).setVisibility(View.GONE);

		// The placeholder is replaced by CONTENT_TITLES[contentType - 1], so type 1 uses index 0.
		// On later resumes the placeholder is already gone and replaceAll changes nothing.
		etName.setHint(etName.getHint().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[this.contentType - 1]));
		tvFilePath.setText(tvFilePath.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[this.contentType - 1]));
		tvProgressTitle.setText(tvProgressTitle.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[this.contentType - 1]));
        btnChooseFile.setText(btnChooseFile.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[this.contentType - 1]));
		btnSubmit.setText(btnSubmit.getText().toString().trim().replaceAll("(%contentName%)", AddContentTabs.CONTENT_TITLES[this.contentType - 1]));

		switch (this.contentType) {
			case 3:
				etSeed.setVisibility(View.VISIBLE);
				break;
			case 4:
				serverLayout.setVisibility(View.VISIBLE);

				// A fresh button is built on each call, but it is added only when no view tagged
				// "instantmcpe" exists yet.
				final Button btnServer = new Button(getActivity());
				btnServer.setText("Create a free Server");
				btnServer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						utkActivity.switchFragments(new InstantMCPEFragment());
					}
				});
				// Added once, below the banner (onResume runs this again).
				if (serverLayout.findViewWithTag("instantmcpe") == null) {
					btnServer.setTag("instantmcpe");
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.BELOW, R.id.layout_add_content_server_banner);
					serverLayout.addView(btnServer, params);
				}

				break;
			case 5:
				((ViewGroup)screenshotLayout.getParent()).setVisibility(View.GONE);
				((ViewGroup)contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup)btnChooseFile.getParent()).setVisibility(View.VISIBLE);
				break;
			case 6:
				etResolution.setVisibility(View.VISIBLE);
				((ViewGroup)contentProgress.getParent()).setVisibility(View.VISIBLE);
				((ViewGroup)targetVersion.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup)btnChooseFile.getParent()).setVisibility(View.VISIBLE);
				break;
            case 1:
                ((ViewGroup)contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup)btnChooseFile.getParent()).setVisibility(View.VISIBLE);
                break;
            case 2:
                ((ViewGroup)contentProgress.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup)targetVersion.getParent()).setVisibility(View.VISIBLE);
                ((ViewGroup)btnChooseFile.getParent()).setVisibility(View.VISIBLE);
                break;
        }

		// The spinner lists utkActivity.utkAccounts by name. The current account is preselected by
		// exact name match; with no match, the spinner keeps its default selection.
		List<String> nameList = new ArrayList<>();

		for (Account account : utkActivity.utkAccounts) {
			nameList.add(account.name);
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item,nameList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(adapter);

		for (int i = 0; i < nameList.size(); i++) {
			if (nameList.get(i).equals(utkActivity.currentUserAccount.name)) {
				accountSpinner.setSelection(i);
				break;
			}
		}

	}
	
	/**
	 * Runs the checks in order and stops at the first failure: name, name length, description,
	 * description length, screenshots, tags, then the per-type checks. Only when all pass does it
	 * show the dialog and call doSubmit.
	 */
	private void submitContent() 
	{
		// Shaking runs before any check, so every empty field is flagged even when the first error
		// is elsewhere.
		if( getView() instanceof ViewGroup )
			shakeAll((ViewGroup)getView());
		
		if (Helper.isEmpty(etName))
		{
			etName.setError("Enter a Name here");
		}
		else if (!Helper.checkLength(etName.getTextString(), 6, 100))
		{
			etName.setError("You should use between 6 and 100 characters");
		}
		else if (Helper.isEmpty(etDescription))
		{
			etDescription.setError("Enter a Description here");
		}
		else if (!Helper.checkLength(etDescription.getTextString(), 10, 4000))
		{
			etDescription.setError("You should use between 10 and 4000 characters");
		}
		else if( screeniesList.size() < 2 && contentType != 5 )
		{
			Helper.showErrorAlert( getActivity(), "At least 2 Screenshots are required, you've selected " + screeniesList.size() + (".") ,null, true );
		}
		else if (this.tagList == null || this.tagList.isEmpty() || this.tagList.size() > 4)
		{
			showTagPicker();
		}
		else
		{
	        switch( contentType )
	        {
	        	case 1:
                    // A map must be an existing file of at least 1024 bytes.
                    if( compressedMapFile == null || !compressedMapFile.isFile() || compressedMapFile.length() < 1024 )
                    {
                        Helper.showErrorAlert( getActivity(), "Something is wrong with your selected Map, please try choosing one again." ,null, true );
                        return;
                    }
                    
	        		progressDialog.setMessage("Submitting Map...");
	        		break;
	        	case 2:
                    // A mod must be an existing file of at least 32 bytes.
                    if( modFile == null || !modFile.isFile() || modFile.length() < 32 )
                    {
                        Helper.showErrorAlert( getActivity(), "Something is wrong with your selected Mod, please try choosing one again." ,null, true );
                        return;
                    }
                    
	        		progressDialog.setMessage("Submitting Mod...");
	        		break;
	        	case 3:
	        		if( Helper.isEmpty(etSeed) )
					{
						etSeed.setError( "Enter your Seed here" );
						return;
					}
	        		progressDialog.setMessage("Submitting Seed...");
	        		break;
	        	case 4:
	        		// When IP or port is empty, each empty one gets its own error before
	        		// returning.
	        		if( Helper.isEmpty(etIp) || Helper.isEmpty(etPort) ) 
					{
						if( Helper.isEmpty(etIp) )
							etIp.setError("Enter the Server IP/Hostname here");
						if( Helper.isEmpty(etPort) || !NumberUtils.isInteger(etPort.getTextString().trim()) )
							etPort.setError("Enter the Port here");                                    
						return;
					}
	        		else if( bannerFile != null && (!bannerFile.isFile() || bannerFile.length() < 1024))
                    {
                        Helper.showErrorAlert( getActivity(), "Your selected banner is invalid.", null, true );
                        return;
                    }
                    else if( bannerFile != null && !Helper.isValidImage(getActivity(), bannerFile, 250, 10000) )
                    {
                        Helper.showErrorAlert( getActivity(), "The banner must be a jpg/jpeg, png or gif file and the resolution should be between 250 and 10000", null, true );
                        return;
                    }
	        		progressDialog.setMessage("Submitting Server...");
	        		break;
	        	case 5:
	        		// A skin must exist and pass Skin.isValidSkin.
	        		if( skinFile == null || !skinFile.isFile() || !Skin.isValidSkin(skinFile) )
	        		{
	        			Helper.showErrorAlert( getActivity(), "Your selected Skin is invalid.", null, true );
	        			return;
	        		}
	        		
	        		progressDialog.setMessage("Submitting Skin...");
	        		break;
                case 6:
	        		// A texture pack must be an existing .zip file of at least 1024 bytes.
	        		if( texturePackFile == null || !texturePackFile.isFile() || !texturePackFile.getName().endsWith(".zip") || texturePackFile.length() < 1024 )
	        		{
	        			Helper.showErrorAlert( getActivity(), "The selected Texture Pack is invalid.", null, true );
	        			return;
	        		}

					if (Helper.isEmpty(etResolution)) {
						etResolution.setError("Enter the Texture Pack Resolution here");
						return;
					} else if (!NumberUtils.isInteger(etResolution.getTextString().trim().replaceAll("(x)([0-9]+)", "")) || Integer.parseInt(etResolution.getTextString().trim().replaceAll("(x)([0-9]+)", "")) > 1024) {
						etResolution.setError("Invalid Resolution entered");
                        return;
					} else if (!NumberUtils.isPower2(Integer.parseInt(etResolution.getTextString().trim().replaceAll("(x)([0-9]+)", ""))))
					{
						etResolution.setError("Resolution must be a power of 2 like 16 or 32 and between 8 and 1024");
						return;
					}

	        		progressDialog.setMessage("Submitting Texture Pack...");
	        		break;
	        	// An unknown type returns quietly, without a dialog or a request.
	        	default:
	        		return;
	        }
	        
	        // Indeterminate until Ion, given the dialog through uploadProgressDialog, reports
	        // upload progress to it.
	        progressDialog.setIndeterminate( true );
	        progressDialog.show();
	        
	        doSubmit();
		}
	}
	
	
	/**
	 * Picks the endpoint for the type, builds the text parameters, finds the uploading account,
	 * attaches the files and sends one multipart POST. The callback closes the dialog and handles
	 * the reply.
	 */
	private void doSubmit()
	{
		String requestUrl = "";
		
		switch (contentType) 
		{
			case 1:
				requestUrl = API.URL_MAP_SUBMIT;
				break;
				
			case 2:
				requestUrl = API.URL_MOD_SUBMIT;
				break;
				
			case 3:
				requestUrl = API.URL_SEED_SUBMIT;
				break;
				
			case 4:
				requestUrl = API.URL_SERVER_SUBMIT;
				break;
				
			case 5:
				requestUrl = API.URL_SKIN_SUBMIT;
				break;
				
			case 6:
				requestUrl = API.URL_TEXTUREPACK_SUBMIT;
				break;
				
			default:
				break;
		}
		
		// The tag list is emptied right after it is copied, so a failed request makes the next
		// submit open the tag picker again.
		List<String> stringTagList = new ArrayList<>();
		
		for ( int i : tagList ){
			stringTagList.add(Integer.toString(i));
		}

        tagList.clear();
		
		final Map<String, List<String>> requestParameters = new HashMap<>();
		
		// Every type sends the same text parameters, including those of fields its layout hides.
		requestParameters.put("tags[]", stringTagList);
		requestParameters.put("name", Arrays.asList(etName.getTextString().trim()));
		requestParameters.put("description", Arrays.asList(etDescription.getTextString().trim()));
		requestParameters.put("progress", Arrays.asList(Integer.toString(contentProgress.getProgress())));
		// The target version is taken from the spinner's selected item, even for types that hide
		// the spinner.
		requestParameters.put("target", Arrays.asList((String) targetVersion.getItemAtPosition(targetVersion.getSelectedItemPosition())));
		// getModFormat returns 0 when no mod file is set.
		requestParameters.put("format", Arrays.asList(Integer.toString(getModFormat())));
		requestParameters.put("seed", Arrays.asList(etSeed.getTextString().trim()));
		// Only the number before the "x" is sent, e.g. "32x32" is sent as "32".
		requestParameters.put("resolution", Arrays.asList(etResolution.getTextString().trim().replaceAll("(x)([0-9]+)", "")));
		requestParameters.put("ip", Arrays.asList(etIp.getTextString().trim()));
		requestParameters.put("port", Arrays.asList(etPort.getTextString().trim()));
		// Before a country is chosen this is a one-element list holding null.
		requestParameters.put("country", Arrays.asList(serverCountry));
		
		if ( !Helper.isEmpty(etVideo) )
			requestParameters.put("video_id", Arrays.asList(etVideo.getTextString().trim()));

        // The spinner's name is compared case-insensitively with loggedInUsers, and the first
        // match supplies "me" (its uid) and "token". With no match, neither parameter is sent.
        final String uploadWithAccount = accountSpinner.getSelectedItem().toString();

        for (LoggedInUser loggedInUser : utkActivity.loggedInUsers) {
            if (loggedInUser.getName().toLowerCase().equals(uploadWithAccount.toLowerCase())) {
                requestParameters.put("me", Arrays.asList(Long.toString(loggedInUser.getUid())));
                requestParameters.put("token", Arrays.asList(loggedInUser.getToken()));
                LogUtils.log(AddContentFragment.class, "Uploading with " + loggedInUser.toString());
                break;
            }
        }

		// noCache makes every submission go to the server.
		final Builders.Any.B builder = Ion.with(getActivity())
				.load(requestUrl)
                .uploadProgressDialog(progressDialog)
                .noCache();
		
		// Each screenshot is added under the same "pics[]" field name, in pick order.
		for (final File screenie : screeniesList)
		{			
			builder.setMultipartFile("pics[]", screenie);
		}
		
		// Each type attaches its own file part. Seeds (type 3) attach none, and servers attach a
		// banner only when one was chosen.
		switch (contentType) 
		{
			case 1:
				builder.setMultipartFile("map", compressedMapFile);
				break;

			case 2:
				builder.setMultipartFile("mod", modFile);
				break;

			case 4:
                if (bannerFile != null)
                    builder.setMultipartFile("banner", bannerFile);
                break;

			case 5:
				builder.setMultipartFile("skin", skinFile);
				break;

			case 6:
				builder.setMultipartFile("texturepack", texturePackFile);
				break;
				
			default:
				break;
		}

		// The local is copied into a final variable so the anonymous callback can use it in the
		// error page.
		final String finalRequestUrl = requestUrl;
		builder.setMultipartParameters(requestParameters)
				.asString()
				.setCallback(new FutureCallback<String>() {

		    @Override
			public void onCompleted( Exception e, String result )
			{
		    	// The reply can arrive after the fragment has left its activity, so it is ignored
		    	// then.
		    	if (!isAdded() || isDetached() || isRemoving())
					return;
		    	
		    	if (progressDialog != null && progressDialog.isShowing())
					progressDialog.cancel();
				
				// A usable reply needs no exception, a non-empty body, and a body that is not an
				// HTML page.
				if( e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>") )
				{
					try{
						final JSONObject responseJsonObject = new JSONObject(result);
						
						// Success requires success 1 with code 201, and 0 with 429 means too many
						// submissions. Anything else shows the server's message and code. A
						// missing key makes getInt throw, which ends in the parse-error alert.
						if (responseJsonObject.getInt("success") == 1 && responseJsonObject.getInt("code") == 201)
						{
							Toast.makeText( getActivity(), "Submitted!", Toast.LENGTH_LONG ).show();
							
							clearEditTexts();

							// optLong yields 0 when "id" is absent. A positive id opens the new
							// item and offers sharing; otherwise the fragment just goes back.
							long newContentId = responseJsonObject.optLong("id");

							if (newContentId > 0) {
								AdUtils.showSomeAds(getActivity(), 1);
								utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, contentType, newContentId), responseJsonObject.toString(), true);

								try {
									// The share link is built from the type, the new id and the
									// name that was sent.
									ShareUtils.showShareDialog(2, getActivity(), "Check out what I just uploaded to the UTK.io android app!", ShareUtils.getShareUrl(contentType, newContentId, requestParameters.get("name").get(0)), null, null);
								} catch (NullPointerException npe) {
									LogUtils.log(AddContentFragment.class, "Failed to show share dialog", npe);
								}
							} else {
								utkActivity.onBackPressed();
							}
						}
						else if(responseJsonObject.getInt("success") == 0 && responseJsonObject.getInt("code")  == 429 )
						{
		                    Toast.makeText( getActivity(), "You're trying to submit too fast. Try again later.", Toast.LENGTH_LONG ).show();
		                    return;
						}
						else
						{
							Helper.showErrorAlert(getActivity(),responseJsonObject.getString("message")+"\n\nError Code: "+responseJsonObject.getInt("code"),null,true);
							return;
						}
						
					}catch(JSONException jsonex)
					{
						Helper.showErrorAlert(getActivity(),"Failed to parse Server Response.",jsonex,true);
						return;
					}
				}
				else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>"))
				{
					Helper.showErrorPage(getActivity(),finalRequestUrl,result);
				}
				else
				{
					// Covers a transport exception or an empty body.
					Helper.showErrorAlert(getActivity(),"Something went wrong.",e,true);
				}
			}
			
		});
		
	}
	
	/**
	 * Makes one page per screenshot, read live from screeniesList.
	 */
	private class ScreenshotsFragmentPagerAdapter extends FragmentStatePagerAdapter 
	{		
		public ScreenshotsFragmentPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}

		@Override
		public int getCount() 
		{
			return screeniesList.size();
		}
		
		/**
		 * Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page. That is
		 * needed because the list is cleared and refilled in place.
		 */
		@Override
        public int getItemPosition(Object object) 
		{
            return POSITION_NONE;
        }

		@Override
		public Fragment getItem(int position) 
		{	
			// Each page gets only the file path of its screenshot.
			return PickScreenshotFragment.newInstance(screeniesList.get(position).getPath());
		}
	}

	/**
	 * Shows the tag array for the type as a multi-choice list. The list is cleared first and no
	 * items start checked, so every opening begins empty.
	 */
	private void showTagPicker()
	{
		tagList.clear();
		String[]tags = null;
		
		switch (contentType) 
		{
			case 1:
				tags = getResources().getStringArray(R.array.map_tags);
				break;
			case 2:
				tags = getResources().getStringArray(R.array.mod_tags);
				break;
			case 3:
				tags = getResources().getStringArray(R.array.seed_tags);
				break;
			case 4:
				tags = getResources().getStringArray(R.array.server_tags);
				break;
			case 5:
				tags = getResources().getStringArray(R.array.skin_tags);
				break;
			case 6:
				tags = getResources().getStringArray(R.array.texturepack_tags);
				break;
			default:
				break;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog cannot be cancelled; OK is its only way out.
		builder.setCancelable(false);
		builder.setTitle("Categories");
		builder.setMultiChoiceItems(tags, null, new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which, boolean isChecked  )
			{
				if( isChecked )
				{
					// Tags are stored one-based, so the first item is tag 1.
					tagList.add(which+1);
				}
				else if( tagList.contains(which+1) )
				{
					// Integer.valueOf makes remove(Object) delete the tag value; remove(int) would
					// delete by position.
					tagList.remove(Integer.valueOf(which+1));
				}
			}
		}).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int id )
			{
				// Zero tags or more than 4 reopen the picker, which empties the list again; a
				// valid choice reruns submitContent.
				if (tagList.size() == 0 || tagList.size() > 4)
				{
					Toast.makeText(getActivity(), "Select between 1 and 4 Tags.", Toast.LENGTH_SHORT).show();
					showTagPicker();
				}
				else
				{
					submitContent();
				}
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Lists "Pick from sdcard" first, then the names of the local maps. A file picked from storage
	 * is used directly as compressedMapFile, while a local map folder is zipped by
	 * CompressMapTask.
	 */
	private void showMapPicker() 
	{
		mapFile = null;
		final ArrayList<String> mapList = new ArrayList<>();
		final LocalMap[] localMaps = ContentUtil.getMaps();
		
		if( localMaps.length == 0 )
			;
		
		mapList.add("Pick from sdcard");
		
		for( LocalMap map : localMaps )
		{
			mapList.add( map.getName() );
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[0]);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1, mapList);
		builder.setCancelable(true);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == 0) {
					new PickContent().setListener(new PickContent.PickerListener() {
						@Override
						public void filePicked(File pickedMap) {
							if( pickedMap.exists() && pickedMap.isFile() )
							{
								compressedMapFile = pickedMap;
								
								tvFilePath.setVisibility(View.VISIBLE);
								tvFilePath.setText(compressedMapFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(compressedMapFile.length(), true) + ")");
							}
							else
							{
								Helper.showErrorAlert(getActivity(), "Invalid Map selected. Path: " + pickedMap.getAbsolutePath(), null, true);
							}
						}
					}).showDialog(getActivity(), Environment.getExternalStorageDirectory());
				} else {										
					// Index 0 is "Pick from sdcard", so a click at position k maps to localMaps[k
					// - 1].
					File selectedMap = localMaps[which-1].getFile();
						
					// A local map must be an existing, non-empty directory.
					if ( !selectedMap.exists() || !selectedMap.isDirectory() || selectedMap.listFiles().length <= 0 ) 
					{
						Helper.showErrorAlert( getActivity(), "Invalid Map selected. Path: " + selectedMap.getAbsolutePath(), null, true );
						return;
					}
					
					new CompressMapTask().execute(selectedMap);
				}
			}
		}
		).show();
	}
	
	/**
	 * Returns the compressed file's path, or "FAIL " plus the error message, as one string;
	 * onPostExecute tells the two apart by the prefix.
	 */
	private class CompressMapTask extends AsyncTask<File, Integer, String> 
	{		
		String userName;
		
		@Override
		public void onPreExecute()
		{
			// The spinner is read here, on the UI thread, and the name is kept for doInBackground,
			// which passes it to the compressor.
			userName = accountSpinner.getSelectedItem().toString();
			
			progressDialog.setMessage("Compressing Map...");
			progressDialog.setIndeterminate( false );
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(File... params) 
		{
			String returnString;
			
			try 
			{
				// Compression runs on the background thread; any exception is turned into a FAIL
				// string.
				returnString = MapUtil.compressMapSynchronous(getActivity(), params[0], userName).getAbsolutePath();
			} 
			catch (Exception e) 
			{
				LogUtils.log(CompressMapTask.class, "Failed to compress Map.", e);
				returnString = "FAIL " + e.getLocalizedMessage();
			}
			
			return returnString;
		}
		
		@Override
		public void onPostExecute(String returnString)
		{
			progressDialog.cancel();
			
			if( returnString.startsWith("FAIL") )
			{
				// Removing the prefix leaves the leading space, e.g. "FAIL disk full" shows as "
				// disk full".
				Helper.showErrorAlert( getActivity(), returnString.replaceFirst("(FAIL)", ""), null, true );
			}
			else
			{				
				// On success the compressed file becomes the one submitContent checks and uploads.
				compressedMapFile = new File(returnString);
				
				tvFilePath.setVisibility(View.VISIBLE);
				tvFilePath.setText( compressedMapFile.getAbsolutePath() );
			}		
		}
	}
	
	/**
	 * Works like the map picker: a file from storage becomes modFile directly, and a local folder
	 * under ContentUtil.MOD_DIRECTORY is zipped by CompressModTask first.
	 */
	private void showModPicker() 
	{
		modFile = null;
		final ArrayList<String> modList = new ArrayList<>();
		final LocalMod[] localMods = ContentUtil.getMods();
		
		if( localMods.length == 0 )
			;
		
		modList.add("Pick from sdcard");
		
		for( LocalMod mod : localMods )
		{
			modList.add( mod.getName() );
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[1]);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1, modList);
		builder.setCancelable(true);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == 0) {
					new PickContent().setListener(new PickContent.PickerListener() {
						@Override
						public void filePicked(File pickedMod) {
							if( pickedMod.exists() && pickedMod.isFile() )
							{
								modFile = pickedMod;
								
								tvFilePath.setVisibility(View.VISIBLE);
								tvFilePath.setText(modFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(modFile.length(), true) + ")");
							}
							else
							{
								Helper.showErrorAlert(getActivity(), "Invalid Mod selected.", null, true);
							}
						}
					}).showDialog(getActivity(), Environment.getExternalStorageDirectory());
				} else {										
					// modList already holds "Pick from sdcard" at index 0, so the click position indexes it
					// directly and gets the matching name.
					File selectedMod = new File(ContentUtil.MOD_DIRECTORY, modList.get(which));
						
					// A local mod must be an existing, non-empty directory.
					if (!selectedMod.exists() || !selectedMod.isDirectory() || selectedMod.listFiles().length <= 0)
					{
						Helper.showErrorAlert( getActivity(), "Invalid Mod selected.", null, true );
						return;
					}
					
					new CompressModTask().execute(selectedMod);
				}
			}
		}
		).show();
	}
	
	private class CompressModTask extends AsyncTask<File, Integer, String> 
	{		
		
		@Override
		public void onPreExecute()
		{
			progressDialog.setMessage("Compressing Mod...");
			progressDialog.setIndeterminate( false );
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(File... params) 
		{
			try {
				// The zip goes into the app's external files directory, named after the folder;
				// e.g. folder "foo" becomes "foo.zip".
				return Helper.zipFolder(params[0], new File(getActivity().getExternalFilesDir(null), params[0].getName() + ".zip")).getAbsolutePath();
			} catch (Exception e) {
				LogUtils.log(CompressModTask.class, "Failed to compress Mod.", e);
				return "FAIL " + e.getLocalizedMessage();
			}
		}

		@Override
		public void onPostExecute(String returnString)
		{
			progressDialog.cancel();
			if (returnString.startsWith("FAIL")) {
				Helper.showErrorAlert(getActivity(), returnString.replaceFirst("(FAIL)", ""), null, true);
			} else {
				// The zip becomes modFile, so getModFormat reports format 1 for it.
				modFile = new File(returnString);
				tvFilePath.setVisibility(View.VISIBLE);
				tvFilePath.setText(modFile.getAbsolutePath());
			}
		}
	}
			
	/**
	 * Skins are used as they are, with no compression. Local entries resolve by name inside
	 * ContentUtil.SKIN_DIRECTORY, and position 0 is reserved for the storage picker.
	 */
	private void showSkinPicker() 
	{
		skinFile = null;
		final ArrayList<String> skinList = new ArrayList<>();
		final LocalSkin[] localSkins = ContentUtil.getSkins();
		
		if( localSkins.length == 0 )
			;
		
		skinList.add("Pick from sdcard");
		
		for( LocalSkin skin : localSkins )
		{
			skinList.add( skin.getName() );
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[4]);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1, skinList);
		builder.setCancelable(true);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == 0) {
					new PickContent().setListener(new PickContent.PickerListener() {
						@Override
						public void filePicked(File pickedSkin) {
							if( pickedSkin.exists() && pickedSkin.isFile() )
							{
								skinFile = pickedSkin;
								
								tvFilePath.setVisibility(View.VISIBLE);
								tvFilePath.setText( skinFile.getAbsolutePath() );
							}
							else
							{
								Helper.showErrorAlert(getActivity(), "Invalid Skin selected.", null, true);
							}
						}
					}).showDialog(getActivity(), Environment.getExternalStorageDirectory());
				} else {
					// skinList holds the storage entry at index 0, so the click position indexes
					// it directly.
					File skin = new File(ContentUtil.SKIN_DIRECTORY, skinList.get(which));
					
					if (!skin.exists() || !skin.isFile()) 
					{
						Helper.showErrorAlert( getActivity(), "Invalid Skin selected.", null, true );
						return;
					}
					else 
					{
						skinFile = skin;
						
						tvFilePath.setVisibility(View.VISIBLE);
						tvFilePath.setText( skin.getAbsolutePath() );
					}
				}
			}
		}
		).show();
	}
	
	/**
	 * Texture packs are used as they are. Local entries resolve by name inside
	 * ContentUtil.TEXTUREPACK_DIRECTORY, and the path is shown with its size.
	 */
	private void showTexturePackPicker() 
	{
		texturePackFile = null;
		final ArrayList<String> texturePackList = new ArrayList<>();
		final LocalTexturePack[] localTexturePacks = ContentUtil.getTexturePacks();
		
		if( localTexturePacks.length == 0 )
			;
		
		texturePackList.add("Pick from sdcard");
		
		for( LocalTexturePack texturePack : localTexturePacks )
		{
			texturePackList.add( texturePack.getName() );
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[5]);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1, texturePackList);
		builder.setCancelable(true);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == 0) {
					new PickContent().setListener(new PickContent.PickerListener() {
						@Override
						public void filePicked(File pickedTexturePack) {
							if( pickedTexturePack.exists() && pickedTexturePack.isFile() )
							{
								texturePackFile = pickedTexturePack;
								
								tvFilePath.setVisibility(View.VISIBLE);
								tvFilePath.setText( texturePackFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(texturePackFile.length(), true) + ")");
							}
							else
							{
								Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
							}
						}
					}).showDialog(getActivity(), Environment.getExternalStorageDirectory());
				} else {										
					// texturePackList holds the storage entry at index 0, so the click position
					// indexes it directly.
					File selectedTexturePack = new File(ContentUtil.TEXTUREPACK_DIRECTORY, texturePackList.get(which));
						
					if (!selectedTexturePack.exists() || !selectedTexturePack.isFile()) 
					{
						Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
						return;
					}
					else 
					{
						texturePackFile = selectedTexturePack;
						
						tvFilePath.setVisibility(View.VISIBLE);
						tvFilePath.setText( texturePackFile.getAbsolutePath() + " (" + NumberUtils.getHumanReadableByteCount(texturePackFile.length(), true) + ")");
					}
				}
			}
		}
		).show();
	}
	
	/**
	 * Choosing a country stores its code in serverCountry, puts its name on the button and loads
	 * its flag as the button's left icon. A refresh icon shows while the flag loads and an error
	 * icon if it fails.
	 */
	private void showCountryPicker() 
	{
		final CountryPickerAdapter countryAdapter = new CountryPickerAdapter(getActivity());
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Pick Country");
		builder.setCancelable(false);
		builder.setAdapter(countryAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Country selectedCountry = countryAdapter.getItem(which);
				
				serverCountry = selectedCountry.getCode();
				btnChooseCountry.setText( selectedCountry.getName() );
				
				LogUtils.log(AddContentFragment.class, "Loading flag from: " + String.format("http://www.iplocation.net/images/flags/%1$s.gif", selectedCountry.getCode()));
				
				// The flag address is built by inserting the country code into the format string,
				// the same one logged above.
				Picasso.with(getActivity()).load( String.format("http://www.iplocation.net/images/flags/%1$s.gif", selectedCountry.getCode()) ).into(new Target() {
					@Override
					public void onBitmapLoaded( Bitmap bitmap, Picasso.LoadedFrom from )
					{
						btnChooseCountry.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
					}
					
					@Override
					public void onBitmapFailed( Drawable errorDrawable )
					{
						btnChooseCountry.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_error_red_48dp), null, null, null);
					}
					
					@Override
					public void onPrepareLoad( Drawable placeHolderDrawable )
					{
						btnChooseCountry.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_refresh_black_48dp), null, null, null);
					}
				});
				
			}
		}
		).show();
	}
	
	/**
	 * Walks the tree like addTextWatchers. Each field gets the draft saved under its hint and
	 * type, and its hint is tinted with the type's colour.
	 */
	private void populateEditTexts(ViewGroup parent) 
	{
		for( int i = 0; i < parent.getChildCount(); i++ )
        {
			View child = parent.getChildAt( i );
			
			if( child instanceof ViewGroup && !(child instanceof FloatLabeledEditText) )
			{
				populateEditTexts((ViewGroup)child);
			}
			else if( child instanceof FloatLabeledEditText )
			{				
				String value = PreferenceUtils.getSavedString(getActivity(), ((FloatLabeledEditText)child).getHint() + "_" + this.contentType);
				
				((FloatLabeledEditText)child).setText( value );
				((FloatLabeledEditText)child).setHintTextColor(BaseFragment.getColor(contentType));
			}
		}
	}
	
	/**
	 * Does nothing unless the initial file's type equals this fragment's. Types without a file (3,
	 * 4) return before the path is shown. It runs on every resume, so each resume sets the file
	 * field back to initialFile.
	 */
	private void initFile()
	{
		if (initialFile != null && initialFile.first == this.contentType) {
			switch (initialFile.first) {
				case 1:
					// Submission reads compressedMapFile, as for a map file picked from storage.
					compressedMapFile = initialFile.second;
					break;
				case 2:
					modFile = initialFile.second;
					break;
				case 5:
					skinFile = initialFile.second;
					break;
				case 6:
					texturePackFile = initialFile.second;
					break;
				default:
					return;
			}
			tvFilePath.setVisibility(View.VISIBLE);
			tvFilePath.setText(initialFile.second.getAbsolutePath());
		}
	}
	
	// 0 = JavaScript, 1 = mod package/zip, 2 = apk, 3 = .mod
	private int getModFormat() {
		// Defaults to 0 when there is no mod file or no suffix matches. For example, "pack.modpkg"
		// gives 1, "app.apk" gives 2 and "x.mod" gives 3.
		int modFormat = 0;
		if (this.modFile != null) {
			String modFileName = this.modFile.getName();
			if (modFileName.endsWith(".js")) {
				modFormat = 0;
			} else if (modFileName.endsWith(".mpkg") || modFileName.endsWith(".mpep") || modFileName.endsWith(".modpkg") || modFileName.endsWith(".zip")) {
				modFormat = 1;
			} else if (modFileName.endsWith(".apk")) {
				modFormat = 2;
			} else if (modFileName.endsWith(".mod")) {
				modFormat = 3;
			}
		}
		return modFormat;
	}
}
