/*
 * Content subclass for player skins, registered with type code 5, that adds version, template,
 * progress and a list of preview URLs. The preview URLs replace the base screenshots list. The
 * main screenshot is a URL built from the content id, so it does not depend on any list. The
 * static isValidSkin checks an image file's pixel dimensions against the two accepted skin
 * layouts.
 */
package io.utk.content.model;

import android.util.Pair;

import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.File;
import java.util.List;

public class Skin extends Content {

    private String version;
    private int template;
    private int progress;
    private List<String> previewUrls;

    public Skin(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, String version, int template, int progress, List<String> previewUrls, int views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
        super(5, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots);
        this.version = version;
        this.template = template;
        this.progress = progress;
        this.previewUrls = previewUrls;
    }

    /**
     * Checks if the given {@code file} is a valid Minecraft skin, returns
     * {@code true} or {@code false} accordingly
     *
     * @param file The skin file to be verified
     * @return {@code true} or {@code false}
     */
    public static boolean isValidSkin(final File file) {
        LogUtils.log(Skin.class, "Checking " + file.getAbsolutePath());

        if (!file.isFile() || file.length() < 64) {
            LogUtils.log(Skin.class, "Skin file (" + file.toString() + ") is invalid");
        }

        // Helper returns the size as a pair with the width in first and the height in second; both
        // are unboxed into ints below.
        final Pair<Integer, Integer> dimens = Helper.getBitmapSizeFromFile(file);
        final int width = dimens.first;
        final int height = dimens.second;

        LogUtils.log(Skin.class, "Dimensions are w:" + width + " and h:" + height);

        boolean valid = false;
        // Only 64x32 (logged as the old format) and 64x64 (the new format) pass. For example,
        // 64x48 or 128x128 return false.
        if (width == 64) {
            if (height == 32) {
                LogUtils.log(Skin.class, "Using old format");
                valid = true;
            } else if (height == 64) {
                LogUtils.log(Skin.class, "Using new format");
                valid = true;
            }
        }
        return valid;
    }

    public int getProgress() {
        return progress;
    }

    public List<String> getPreviewUrls() {
        return previewUrls;
    }

    @Override
    public List<String> getScreenshots() {
        // Screenshot consumers therefore see the preview URLs; the screenshots list given to the
        // constructor is stored in Content but not returned here.
        return getPreviewUrls();
    }

    @Override
    public String getMainScreenshot() {
        return String.format(API.URL_GET_SKIN_PREVIEW_ALL, getId());
    }

    @Override
    public String toString() {
        return "Skin{" +
                "version='" + version + '\'' +
                ", template=" + template +
                ", previewUrls=" + previewUrls +
                '}' + " " + super.toString();
    }
}
