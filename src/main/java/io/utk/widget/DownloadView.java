/*
 * Shows one download-and-install flow for a content item and one of its versions, switching
 * buttons, a spinner, a percent bar and a status line as it goes. setContentAndVersion must run
 * with non-null values before a download can start: it stores them, resets the speed statistics
 * and builds a fresh DownloadUtil wired to a new callback. The download button queues that
 * DownloadUtil, and the cancel button cancels it and builds a new one. The callback's progress,
 * download-finished and installation-finished events each post their UI changes through View.post.
 * The speed and time estimate live in fields carried over from one progress event to the next.
 */
package io.utk.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.pnikosis.materialishprogress.ProgressWheel;

import io.utk.content.DownloadUtil;
import io.utk.content.model.Content;
import io.utk.content.model.Version;
import io.utk.creator.texturepack.R;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AppUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ViewUtils;

import java.io.File;

public class DownloadView extends LinearLayout {

    /**
     * Static, so all DownloadView instances share one value and the most recently constructed one
     * sets it; it is forced true in the layout editor.
     */
    private static boolean vibrate;

    /**
     * Null until setContentAndVersion gets non-null content and version; each such call replaces
     * it with a new instance.
     */
    private DownloadUtil download;

    private Content content;
    private Version version;

    private DownloadUtil.DownloadInfo downloadInfo = null;
    /**
     * Rebuilt together with download, so each DownloadUtil gets its own callback instance.
     */
    private DownloadUtil.DownloadCallback callback = null;

    private final Button btnDownload;
    private final Button btnDownloadCancel;
    private final Button btnOpen;
    private final ProgressWheel progressWheel;
    private final TextView tvInfo;
    private final NumberProgressBar progressBar;

    /**
     * Start of the current speed window: the wall-clock time in ms (0 means no window has started
     * yet) and the bytes downloaded at that moment; setContentAndVersion resets both to 0.
     */
    private long lastProgressMeassureTime;
    private long lastProgressMeassureBytes;

    /**
     * Formatted results of the last completed speed window; the status text only switches to the
     * running message once all four are non-empty.
     */
    private String bytesDownloaded;
    private String totalBytes;
    private String niceSpeed;
    private String niceTime;

    /**
     * Inflates the layout into this view and starts in the spinning state with the percent bar
     * hidden; download stays null until content and version are supplied.
     */
    public DownloadView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(false);
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.view_download, this, true);

        // Read again by every constructor call, which overwrites the shared static value.
        vibrate = isInEditMode() || PreferenceUtils.getSavedBoolean(getContext(), "enable_vibrations");

        btnDownload = (Button) ViewUtils.ripple(findViewById(R.id.view_download_btn_download));
        btnDownloadCancel = (Button) ViewUtils.ripple(findViewById(R.id.view_download_cancel));
        btnOpen = (Button) ViewUtils.ripple(findViewById(R.id.view_download_btn_open));

        progressWheel = (ProgressWheel) (findViewById(R.id.view_download_progress_wheel));
        progressBar = (NumberProgressBar) (findViewById(R.id.view_download_progress_bar));
        tvInfo = (TextView) findViewById(R.id.view_download_tv_info);

        progressWheel.spin();
        progressWheel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If download is not set yet, this builds it from the stored content and version;
                // with either still null nothing is built and the else branch shows the toast.
                if (download == null) {
                    setContentAndVersion(content, version);
                }

                if (download != null && content != null && version != null) {
                    btnDownload.setVisibility(View.GONE);
                    btnDownloadCancel.setVisibility(View.VISIBLE);

                    progressWheel.stopSpinning();
                    progressWheel.setVisibility(View.GONE);

                    progressBar.setVisibility(View.VISIBLE);

                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setText("Waiting...");

                    // Queues the download; progress and completion then arrive through the
                    // callback built in setContentAndVersion.
                    download.queue();
                } else {
                    Toast.makeText(context, "Download can't be started at the moment", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnDownloadCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a DownloadUtil exists.
                if (download != null) {
                    download.cancel();
                    // Builds a new DownloadUtil and callback from the same content and version and
                    // clears the speed statistics, so the next click on the download button queues
                    // a fresh attempt rather than the cancelled one.
                    setContentAndVersion(content, version);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnDownloadCancel.setVisibility(View.GONE);

                    progressWheel.stopSpinning();
                    progressWheel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    tvInfo.setVisibility(View.VISIBLE);
                    tvInfo.setText("Canceled");
                }
            }
        });
    }

    /**
     * Does nothing unless both arguments are non-null, so earlier content, version and
     * DownloadUtil stay in place on a null call.
     */
    public void setContentAndVersion(final Content content, Version version) {
        if (content != null && version != null) {
            this.content = content;
            this.version = version;

            lastProgressMeassureTime = 0;
            lastProgressMeassureBytes = 0;
            bytesDownloaded = null;
            totalBytes = null;
            niceSpeed = null;
            niceTime = null;

            // Hides both indicators; button visibility is left as it was.
            progressWheel.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            // The content type picks the accent colour shared by the spinner, the bar and, on
            // success, the result text.
            int color = BaseFragment.getColor(content.getContentType());
            progressWheel.setBarColor(color);
            progressBar.setReachedBarColor(color);
            progressBar.setProgressTextColor(color);

            callback = new DownloadUtil.DownloadCallback() {
                @Override
                public void onProgress(final long downloaded, final long total) {
                    // Only events with bytes both received and still left are shown; an event with
                    // downloaded equal to total, or a total of 0 or less, changes nothing.
                    if (downloaded > 0 && total > 0) {
                        final long remaining = total - downloaded;

                        if (remaining > 0) {
                            // For example, 2500 of 10000 bytes gives 25.0, which the bar shows as
                            // 25.
                            final double percent = downloaded / (double) total * 100;

                            // post runs the update on the UI thread, where the measurement fields
                            // are read and written.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    long measuredTime = System.currentTimeMillis() - lastProgressMeassureTime;

                                    // A window closes once at least 1000 ms have passed since it
                                    // started. The very first event only records the start time in
                                    // the else-if branch, so no speed is computed against a zero
                                    // start time.
                                    if (measuredTime >= 1000 && lastProgressMeassureTime > 0) {
                                        long bytesInMeasuredTime = (downloaded - lastProgressMeassureBytes);
                                        // 5000 bytes in 1250 ms gives 5000 * 1000 / 1250 = 4000
                                        // bytes per second.
                                        long bytesPerSecond = (bytesInMeasuredTime * 1000 / measuredTime);
                                        // For example, 8000 bytes remaining at 4000 bytes per
                                        // second gives 2 s, passed on as 2000 ms. A measured speed
                                        // of 0 divides by 1 instead, so the estimate becomes the
                                        // remaining byte count in seconds.
                                        long estimatedSecondsLeft = remaining / (bytesPerSecond > 0 ? bytesPerSecond : 1);

                                        bytesDownloaded = NumberUtils.getHumanReadableByteCount(downloaded, true);
                                        totalBytes = NumberUtils.getHumanReadableByteCount(total, true);
                                        niceSpeed = NumberUtils.getHumanReadableByteCount(bytesPerSecond, true);
                                        niceTime = NumberUtils.getHumanReadableDuration(estimatedSecondsLeft * 1000);

                                        // The next window starts now, from the current byte count.
                                        lastProgressMeassureTime = System.currentTimeMillis();
                                        lastProgressMeassureBytes = downloaded;
                                    } else if (lastProgressMeassureTime == 0) {
                                        lastProgressMeassureTime = System.currentTimeMillis();
                                    }

                                    // The running message appears only after the first full
                                    // window; until then the text stays as it was.
                                    if (!TextUtils.isEmpty(bytesDownloaded) && !TextUtils.isEmpty(totalBytes) && !TextUtils.isEmpty(niceSpeed) && !TextUtils.isEmpty(niceTime)) {
                                        tvInfo.setText(String.format("Download is running (%1$s of %2$s with %3$s/s, finishing in %4$s)", bytesDownloaded, totalBytes, niceSpeed, niceTime));
                                    }

                                    // Rounds to the nearest whole percent, so 99.6 shows as 100.
                                    progressBar.setProgress((int) Math.round(percent));
                                }
                            });
                        }
                    }
                }

                @Override
                public void onDownloadFinished(final Context context, File file) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            btnDownload.setVisibility(View.GONE);
                            btnDownloadCancel.setVisibility(View.GONE);

                            progressWheel.setVisibility(View.VISIBLE);
                            progressWheel.spin();
                            progressBar.setVisibility(View.GONE);

                            tvInfo.setVisibility(View.VISIBLE);
                            tvInfo.setText("Installing...");
                        }
                    });
                }

                @Override
                public void onInstallationFinished(final boolean success, final String result, final Exception exception) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            btnDownload.setVisibility(View.GONE);
                            btnDownloadCancel.setVisibility(View.GONE);

                            progressWheel.setVisibility(View.GONE);
                            progressWheel.stopSpinning();
                            progressBar.setVisibility(View.GONE);

                            tvInfo.setVisibility(View.VISIBLE);

                            // On failure the open button stays hidden and no vibration happens.
                            if (!success) {
                                tvInfo.setText("Installation failed.\n\n" + result);
                                tvInfo.setTextColor(tvInfo.getResources().getColor(R.color.holo_red_light));
                                tvInfo.setTypeface(tvInfo.getTypeface(), Typeface.BOLD);
                            } else {
                                tvInfo.setText("Installation completed.\n\n" + result);
                                tvInfo.setTextColor(BaseFragment.getColor(content.getContentType()));
                                tvInfo.setTypeface(tvInfo.getTypeface(), Typeface.BOLD);
                                btnOpen.setVisibility(View.VISIBLE);

                                // The open button targets the first available of three choices:
                                // the launcher app if installed, else the game, else the game's
                                // store page.
                                if (AppUtils.isBlockLauncherInstalled(getContext())) {
                                    btnOpen.setText("Open BlockLauncher");
                                    btnOpen.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Try to open BL Pro
                                            if (AppUtils.isInstalled(getContext(), "net.zhuoweizhang.mcpelauncher.pro")) {
                                                // The pro package is tried before the plain one.
                                                AppUtils.open(getContext(), "net.zhuoweizhang.mcpelauncher.pro");
                                            } else if (AppUtils.isInstalled(getContext(), "net.zhuoweizhang.mcpelauncher")) {
                                                AppUtils.open(getContext(), "net.zhuoweizhang.mcpelauncher");
                                            } else {
                                                Toast.makeText(getContext(), "BlockLauncher not installed", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else if (AppUtils.isMinecraftInstalled(getContext())) {
                                    btnOpen.setText("Open Minecraft PE");
                                    btnOpen.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AppUtils.open(getContext(), "com.mojang.minecraftpe");
                                        }
                                    });
                                } else {
                                    btnOpen.setText("Download Minecraft PE");
                                    btnOpen.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Opens the store page through an ACTION_VIEW intent
                                            // on the URI.
                                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")));
                                        }
                                    });
                                }

                                // Vibrates only after a successful installation and only when the
                                // shared flag is set.
                                if (vibrate) {
                                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

                                    // hasVibrator exists from Honeycomb onward; on older systems
                                    // the || short-circuits, so it is never called there.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || vibrator.hasVibrator()) {
                                        vibrator.vibrate(100);
                                    }
                                }
                            }
                        }
                    });
                }
            };

            download = new DownloadUtil(getContext(), callback, content, version);
        }
    }

    public Content getContent() {
        return content;
    }

    public Version getVersion() {
        return version;
    }
}
