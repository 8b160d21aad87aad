/*
 * Drives the versions screen end to end against the test portal. Each test uploads content through
 * the portal's add call, reads it back with GetContent, and opens VersionsListFragment for it. It
 * then taps Download on the newest version's row and checks the install message, the files written
 * to device storage and the intents sent to other apps. Storage is emptied before every test, so
 * files installed by one test cannot make another test's install report that the content is
 * already installed. The helpers chain as upload, then versions, then download, while png and zip
 * build the uploaded file bytes in memory.
 */
package io.utk.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import io.utk.AppTestCase;
import io.utk.content.ContentUtil;
import io.utk.content.DownloadUtil;
import io.utk.content.GetContent;
import io.utk.content.GetContentListener;
import io.utk.content.MapUtil;
import io.utk.content.model.Content;
import io.utk.content.model.Version;
import io.utk.content.model.local.LocalSkin;
import io.utk.creator.texturepack.R;
import io.utk.tools.optionseditor.model.Option;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.FileUtils;
import io.utk.widget.DownloadView;

import static io.utk.ui.fragment.LocalContentFragmentTest.click;
import static io.utk.ui.fragment.LocalContentFragmentTest.withText;
import static io.utk.ui.fragment.LocalContentFragmentTest.installApp;
import static io.utk.ui.fragment.LocalContentFragmentTest.localTab;
import static io.utk.ui.fragment.LocalContentFragmentTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VersionsListFragmentTest extends AppTestCase {

    /**
     * Portal path for each content type number, indexed by that number; the tests use 1 maps, 2
     * mods, 3 seeds, 5 skins and 6 texturepacks.
     */
    private static final String[] PATHS = {"", "maps", "mods", "seeds", "servers", "skins", "texturepacks"};

    @Before
    public void emptyStorage() {
        // Reuses LocalContentFragmentTest's cleanup, so both classes start from the same empty
        // storage.
        new LocalContentFragmentTest().emptyStorage();
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB image of the requested size, encoded as PNG in memory; it serves as the
        // content picture and as the skin file.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** A zip of the named entries, each holding the given bytes. */
    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        // Arguments are read as name and content pairs, so the count must be even; entries are
        // written in the order given.
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            // Content that is already bytes is written as it is; anything else is cast to String
            // and encoded as UTF-8.
            out.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes("UTF-8"));
        }
        // Closing the stream writes the archive's central directory, which must happen before the
        // bytes are taken.
        out.close();
        return bytes.toByteArray();
    }

    /** The content as the app reads it from the portal (GetContent). */
    static Content load(UTKActivity activity, int type, long id) throws Exception {
        // Receives whatever the listener reports: the loaded object, the portal's error message,
        // or the marker empty. The wait ends on any of them.
        final Object[] loaded = new Object[1];
        new GetContent().setLoadListener(new GetContentListener() {
            public void error(Exception exception, int statusCode, String errorMessage) {
                loaded[0] = errorMessage;
            }

            public void loadFinished(Exception exception, Object object) {
                loaded[0] = object;
            }

            public void empty() {
                loaded[0] = "empty";
            }
        }).getSingleContent(activity, type, id, 0, null);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0] != null;
            }
        });
        return (Content) loaded[0];
    }

    /** Uploads content as player with its file part (name, bytes, more parts) and loads it. */
    private static Content upload(UTKActivity activity, int type, String name, Object... file) throws Exception {
        // Each upload logs in again as player, to get that account's current uid and token.
        JSONObject login = call("http://api.portal.example/nocache/user/login", "name", "player", "password", "player-password");
        // Shared form parts: the owner's credentials, the name, a fixed description, one tag and a
        // 400 by 200 picture. The caller's parts follow, beginning with the file part such as map,
        // mod, skin or texturepack.
        List<Object> parts = new ArrayList<Object>(Arrays.asList("me", login.get("uid"), "token", login.get("token"), "name", name,
                "description", "Uploaded by a test.", "tags[]", "1", "pics[]", png(400, 200)));
        parts.addAll(Arrays.asList(file));
        JSONObject added = call("http://api.portal.example/nocache/" + PATHS[type] + "/add", parts.toArray());
        // The portal answers 201 for a created upload; the whole reply serves as the failure
        // message, so a refused upload shows its reason.
        assertEquals(added.toString(), 201, added.getInt("code"));
        return load(activity, type, added.getLong("id"));
    }

    /** Opens the versions of the content and returns the download view of the newest. */
    private static DownloadView versions(UTKActivity activity, Content content) throws Exception {
        // switchFragments puts the versions screen on top, where top(activity) then finds it.
        activity.switchFragments(VersionsListFragment.newInstance(content));
        idle();
        final ListView list = (ListView) top(activity).getView().findViewById(android.R.id.list);
        // Rows appear only after the versions arrive from the portal, so the wait ends once a
        // first row exists; row 0 is treated as the newest version.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        return (DownloadView) list.getChildAt(0).findViewById(R.id.list_item_version_download_view);
    }

    /** Taps Download and waits for the outcome of the install; returns the row's text. */
    private static String download(DownloadView row) throws Exception {
        row.findViewById(R.id.view_download_btn_download).performClick();
        final TextView info = (TextView) row.findViewById(R.id.view_download_tv_info);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both outcomes begin with Installation, completed or failed, so this waits for
                // either one. Interim texts such as Canceled do not end the wait.
                return info.getText().toString().startsWith("Installation");
            }
        });
        return info.getText().toString();
    }

    @Test
    public void aMapDownloadsWithProgressAndInstallsOnlyItsWorldFilesOnce() throws Exception {
        UTKActivity activity = startMain();
        // Seeding Random with 1 keeps the 400000 noise bytes identical on every run, so the
        // archive is the same size each time.
        byte[] noise = new byte[400000];
        new Random(1).nextBytes(noise);
        // The archive puts level.dat, a db log, levelname.txt and resources.bin under one folder.
        // The checks below show that only level.dat and db are kept, and that map.properties and
        // version.properties are added.
        Content map = upload(activity, 1, "VersionsTest Map", "map", zip("My World/level.dat", "L", "My World/db/000003.log", "D",
                "My World/levelname.txt", "My World", "My World/resources.bin", noise));
        DownloadView row = versions(activity, map);
        row.findViewById(R.id.view_download_btn_download).performClick();
        // The download is canceled right after it starts; the row reports Canceled at once, and no
        // world folder may appear afterwards.
        row.findViewById(R.id.view_download_cancel).performClick();
        assertEquals("Canceled", ((TextView) row.findViewById(R.id.view_download_tv_info)).getText().toString());
        // Two idle passes let work still queued from the canceled download run before the folder
        // is checked.
        idle();
        idle();
        // The installed world folder is named as the content name, a dash and the version, with
        // the space kept; the saved zip below uses underscores instead.
        File world = new File(MapUtil.MAP_DIRECTORY, "VersionsTest Map-1.0.0");
        assertFalse(world.exists());

        assertEquals("Installation completed.\n\nInstalled", download(row));
        // A progress above zero shows that progress was reported during the second, completed
        // download.
        assertTrue(((NumberProgressBar) row.findViewById(R.id.view_download_progress_bar)).getProgress() > 0);
        assertTrue(new File(ContentUtil.MAP_DOWNLOADS_DIRECTORY, "VersionsTest_Map-1.0.0.zip").isFile());
        assertEquals(new HashSet<String>(Arrays.asList("db", "level.dat", "map.properties", "version.properties")), new HashSet<String>(Arrays.asList(world.list())));
        assertEquals(Arrays.asList("000003.log"), Arrays.asList(new File(world, "db").list()));
        // No game on the device: the row offers it from the store.
        row.findViewById(R.id.view_download_btn_open).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe"), shadowOf(activity).getNextStartedActivity().getData());

        assertEquals(Arrays.asList("VersionsTest Map-1.0.0"), names(localTab(activity, 1)));
        // A second download of the same version is refused because its world folder already
        // exists.
        assertEquals("Installation failed.\n\nThis Version of the Map is already installed.", download(versions(activity, map)));
    }

    @Test
    public void modsAreSavedByFormatAndHandedToTheLauncherOrThePackageInstaller() throws Exception {
        UTKActivity activity = startMain();
        // Each row holds the file extension saved for that format index, then the expected intent
        // action and MIME type; index 1 has no intent because its install is refused.
        String[][] formats = {{"js", "net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT", "application/modpescript"}, {"mpkg"},
                {"apk", Intent.ACTION_VIEW, "application/vnd.android.package-archive"},
                {"mod", "net.zhuoweizhang.mcpelauncher.action.IMPORT_PATCH", "application/mcpe-patch"}};
        for (int format = 0; format < 4; format++) {
            // The format part picks the mod format by its index into formats.
            Content mod = upload(activity, 2, "VersionsTest Mod " + format, "format", format, "mod", ("mod " + format).getBytes("UTF-8"));
            String result = download(versions(activity, mod));
            String base = "VersionsTest_Mod_" + format + "-1.0.0";
            // Each mod is saved in its own folder named like the file; even the refused format 1
            // is written there first.
            File file = new File(ContentUtil.MOD_DIRECTORY, base + "/" + base + "." + formats[format][0]);
            assertTrue(file.isFile());
            // Robolectric's getNextStartedActivity removes the intent it returns, so each pass of
            // the loop sees only its own intent, or null.
            Intent sent = shadowOf(activity).getNextStartedActivity();
            if (format == 1) {
                assertEquals("Installation failed.\n\nMPKG format is not supported at the moment", result);
                assertNull(sent);
            } else {
                assertEquals("Installation completed.\n\nInstalled!", result);
                assertEquals(formats[format][1] + " " + formats[format][2], sent.getAction() + " " + sent.getType());
                // The intent's data is the saved file's absolute path.
                assertEquals(file.getAbsolutePath(), sent.getData().getPath());
            }
        }
        // The local mods tab lists all four, the refused format included, in upload order.
        assertEquals(Arrays.asList("VersionsTest_Mod_0-1.0.0", "VersionsTest_Mod_1-1.0.0", "VersionsTest_Mod_2-1.0.0", "VersionsTest_Mod_3-1.0.0"),
                names(localTab(activity, 2)));
    }

    @Test
    public void aDownloadedMapOrModOpensItsContentScreenFromTheLocalList() throws Exception {
        UTKActivity activity = startMain();
        Content map = upload(activity, 1, "VersionsTest Local Map", "map", zip("w/level.dat", "L", "w/db/000003.log", "D"));
        download(versions(activity, map));
        // A tap on the first local map opens its content screen, titled with the portal name
        // rather than the folder name.
        localTab(activity, 1).performItemClick(null, 0, 0);
        idle();
        assertEquals("VersionsTest Local Map", ((ContentViewFragmentStatic) top(activity)).actionBarTitle().toString());

        ListView list = localTab(activity, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The long-press menu entries, in order; View and Share are the ones followed below.
        assertEquals(Arrays.asList("Play", "Edit", "Delete from Device", "View", "Share"), dialogItems());
        clickDialogItem("View");
        assertEquals("VersionsTest Local Map", ((ContentViewFragmentStatic) top(activity)).actionBarTitle().toString());
        // localTab is called again for a current list, because View changed the screen on top.
        list = localTab(activity, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        clickDialogItem("Share");
        assertEquals("VersionsTest Local Map", ((ShareContentFragment) top(activity)).actionBarSubTitle());

        Content mod = upload(activity, 2, "VersionsTest Local Mod", "format", 0, "mod", "mod".getBytes("UTF-8"));
        download(versions(activity, mod));
        localTab(activity, 2).performItemClick(null, 0, 0);
        idle();
        assertEquals("VersionsTest Local Mod", ((ContentViewFragmentStatic) top(activity)).actionBarTitle().toString());
    }

    @Test
    public void aSkinBecomesTheGamesCustomSkinOnceTheGameHasItsOptions() throws Exception {
        UTKActivity activity = startMain();
        Content skin = upload(activity, 5, "VersionsTest Skin", "skin", png(64, 64));
        // Without the game's options file the skin cannot be imported, so the first attempt fails.
        assertTrue(download(versions(activity, skin)).startsWith("Installation failed."));

        // Writes an options file holding a username and two skin entries, giving the import
        // something to rewrite.
        Option.MCPE_OPTIONS.getParentFile().mkdirs();
        FileOutputStream options = new FileOutputStream(Option.MCPE_OPTIONS);
        options.write("mp_username:Steve\ngame_skintypefull:Standard_Steve\ngame_lastcustomskinnew:Standard_Alex\n".getBytes("UTF-8"));
        options.close();
        assertEquals("Installation completed.\n\nSkin downloaded and imported to Minecraft PE.", download(versions(activity, skin)));
        assertTrue(LocalSkin.CUSTOM_SKIN_FILE.length() > 0);
        // Only the two skin keys are changed to the custom value; the username line stays as it
        // was, and the trailing newline is dropped.
        assertEquals("mp_username:Steve\ngame_skintypefull:Standard_Custom\ngame_lastcustomskinnew:Standard_Custom", FileUtils.readFromFile(Option.MCPE_OPTIONS));
        // The skin is also kept in the local skins tab under its underscored file name.
        assertTrue(names(localTab(activity, 5)).contains("VersionsTest_Skin.png"));
    }

    @Test
    public void aTexturePackGoesToTheLauncherAppsThatAreInstalled() throws Exception {
        UTKActivity activity = startMain();
        // A resolution part goes with the pack file.
        Content pack = upload(activity, 6, "VersionsTest Pack", "texturepack", zip("pack/terrain.png", "T"), "resolution", "16");
        assertEquals("Installation completed.\n\nInstalled!", download(versions(activity, pack)));
        assertTrue(new File(ContentUtil.TEXTUREPACK_DIRECTORY, "VersionsTest_Pack-1.0.0.zip").isFile());
        // With no launcher app installed the pack is still saved, and one dialog names the apps
        // needed to apply it.
        assertEquals(1, withText(ShadowDialog.getLatestDialog(), "You need BlockLauncher or MCPE Master").size());

        // With exactly one launcher app installed, the pack is sent straight to it without a
        // chooser.
        installApp("net.zhuoweizhang.mcpelauncher");
        download(versions(activity, pack));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK", sent.getAction());
        assertEquals("application/utk.texturepack", sent.getType());

        // With a second launcher also installed a chooser dialog appears; picking it sends that
        // app's own action, with the zip's path as the texture extra.
        installApp("com.groundhog.mcpemaster");
        download(versions(activity, pack));
        click(ShadowDialog.getLatestDialog(), "MCPE Master");
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.groundhog.mcpemaster.action.SET_TEXTUREPACK", sent.getAction());
        assertTrue(sent.getStringExtra("texture").endsWith(".zip"));
        // Each of the three downloads leaves an entry in the local tab, unlike maps, where a
        // repeat is refused.
        assertEquals(3, names(localTab(activity, 6)).size());
    }

    @Test
    public void aDownloadThatFailsOrFindsItsWorldFolderTakenIsNotInstalled() throws Exception {
        UTKActivity activity = startMain();
        Content map = upload(activity, 1, "VersionsTest Taken Map", "map", zip("w/level.dat", "L", "w/db/000003.log", "D"));
        // A plain file already at the world folder's path blocks extraction, so the install
        // reports that nothing was extracted.
        MapUtil.MAP_DIRECTORY.mkdirs();
        new FileOutputStream(new File(MapUtil.MAP_DIRECTORY, "VersionsTest Taken Map-1.0.0")).close();
        assertEquals("Installation failed.\n\nFailed; No files extracted.", download(versions(activity, map)));

        // The mod is removed after its versions are shown: the portal answers its file with 404.
        Content mod = upload(activity, 2, "VersionsTest Removed Mod", "format", 0, "mod", "mod".getBytes("UTF-8"));
        DownloadView row = versions(activity, mod);
        JSONObject login = call("http://api.portal.example/nocache/user/login", "name", "player", "password", "player-password");
        call("http://api.portal.example/2/" + mod.getId() + "/delete", "me", login.get("uid"), "token", login.get("token"));
        assertEquals("Installation failed.\n\nDownload failed.", download(row));
        // A failed download sends no intent to other apps.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theVersionsShownReloadWithANewVersionWhenAnotherAccountIsPicked() throws Exception {
        // Two accounts are signed in, so the drawer's account picker can switch from one to the
        // other.
        signIn("player", "player-password");
        signIn("admin", "admin-password");
        UTKActivity activity = startMain();
        Content mod = upload(activity, 2, "VersionsTest Updated Mod", "format", 0, "mod", "mod".getBytes("UTF-8"));
        versions(activity, mod);
        JSONObject login = call("http://api.portal.example/nocache/user/login", "name", "player", "password", "player-password");
        // The owner publishes version 1.1.0 while the screen still shows only the 1.0.0 row.
        call("http://api.portal.example/2/" + mod.getId() + "/update", "me", login.get("uid"), "token", login.get("token"), "mod", "mod 2".getBytes("UTF-8"),
                "version_major", 1, "version_minor", 1, "version_patch", 0, "changelog", "A second release.");
        // Picking the other account makes the versions screen load again; two rows prove that the
        // new version came in.
        activity.findViewById(R.id.drawer_layout_header_buttons_multiple_users).performClick();
        clickDialogItem("admin");
        final ListView list = (ListView) top(activity).getView().findViewById(android.R.id.list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
    }

    @Test
    public void seedsAndMapsWithoutWorldFilesAreRefused() throws Exception {
        UTKActivity activity = startMain();
        // An archive with level.dat but no db folder counts as having no world files, so nothing
        // is extracted.
        Content map = upload(activity, 1, "VersionsTest Empty Map", "map", zip("My World/level.dat", "L", "My World/readme.txt", "R"));
        assertEquals("Installation failed.\n\nFailed; No files extracted.", download(versions(activity, map)));

        // An existing seed is read straight from the portal rather than uploaded; its versions
        // screen shows the empty layout.
        Content seed = load(activity, 3, 3);
        activity.switchFragments(VersionsListFragment.newInstance(seed));
        idle();
        final View empty = top(activity).getView().findViewById(R.id.layout_empty_layout);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        final String[] result = new String[1];
        // With no row to tap, DownloadUtil is driven directly with a Version built by hand for
        // 1.0.0. The callback has set its result by the time queue returns, as the next assertion
        // requires.
        new DownloadUtil(activity, new DownloadUtil.DownloadCallback() {
            public void onDownloadFinished(Context context, File file) {
            }

            public void onProgress(long downloaded, long total) {
            }

            public void onInstallationFinished(boolean success, String message, Exception ex) {
                result[0] = success + " " + message;
            }
        }, seed, new Version(seed, 1, 1, "1.0.0", "", "", 0, 0)).queue();
        assertEquals("false This content can't be downloaded.", result[0]);
    }
}
