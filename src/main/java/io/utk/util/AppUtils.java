/*
 * Answers questions about other installed packages through PackageManager: whether they are
 * installed, their version, whether an installer is recorded, and whether their first signing
 * certificate has a given SHA-1 fingerprint. The validity checks get the fingerprint from
 * getCertificateSHA1Fingerprint, which formats the digest through byte2HexFormatted as
 * colon-separated uppercase hex pairs, so it can be compared with the fixed strings by equals. The
 * is...Valid and is...Installed checks other than isInstalled itself can also send an analytics
 * event through the Tracker of UTKApplication. Reporting happens only when the application context
 * is that class; from any other context it is skipped. All members are static, and the lazily
 * built CertificateFactory is the only shared state.
 */
package io.utk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.utk.UTKApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class AppUtils {

    /**
     * Opens an app
     *
     * @param context Context to use
     * @param appPackage Package to open
     */
    public static void open(Context context, String appPackage) {
        // Checking isInstalled first avoids asking for the launch intent of a missing package;
        // getLaunchIntentForPackage can still return null for an installed package without a
        // launcher activity, which the null check covers, so the call quietly does nothing in
        // either case.
        if(isInstalled(context, appPackage)) {
            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(appPackage);

            if(appIntent != null) {
                context.startActivity(appIntent);
            }
        }
    }

    /**
     * Returns false only when this app runs under that package name, has no recorded installer and
     * its certificate fingerprint differs from the constant; in every other case the comparison is
     * skipped and true is returned. The event is sent only when the fingerprint was actually
     * compared.
     */
    public static boolean isUTKValid(Context context) {
        boolean valid = true;
        if(isInstalled(context, "io.utk.android") &&
           context.getPackageName().equals("io.utk.android")) {
            if(!isFromPlayStore(context, "io.utk.android")) {
                // The comparison is exact and case-sensitive, which matches because
                // byte2HexFormatted always produces uppercase pairs joined by colons, the same
                // shape as the constant.
                valid = getCertificateSHA1Fingerprint(context, "io.utk.android").equals("26:8A:39:32:1D:83:B8:68:53:A3:BA:51:00:13:B0:23:E1:BC:BE:21");
                if(context.getApplicationContext() instanceof UTKApplication) {
                    Tracker tracker = ((UTKApplication)context.getApplicationContext()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("IsValid")
                                    .setAction("UTK.io")
                                    .setLabel(Boolean.toString(valid))
                                    .build()
                    );
                }
            }
        }
        return valid;
    }

    /**
     * Returns true when the package is absent, so false means only that it is installed with a
     * different first-signer fingerprint; the event label is the result as the text "true" or
     * "false".
     */
    public static boolean isMinecraftValid(Context context) {
        boolean valid = true;
        if(isInstalled(context, "com.mojang.minecraftpe")) {
            valid = getCertificateSHA1Fingerprint(context, "com.mojang.minecraftpe").equals("3F:B4:35:08:27:4B:FD:6B:DD:15:FC:42:57:19:CB:E3:40:AE:13:D8");
            if(context.getApplicationContext() instanceof UTKApplication) {
                Tracker tracker = ((UTKApplication)context.getApplicationContext()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("IsValid")
                                .setAction("Minecraft PE")
                                .setLabel(Boolean.toString(valid))
                                .build()
                );
            }
        }
        return valid;
    }

    public static boolean isBlockLauncherFreeValid(Context context) {
        boolean valid = true;
        if(isInstalled(context, "net.zhuoweizhang.mcpelauncher")) {
            // Same pattern as isMinecraftValid: an absent package counts as valid, and the event
            // is sent only after a comparison.
            valid = getCertificateSHA1Fingerprint(context, "net.zhuoweizhang.mcpelauncher").equals("AC:1B:94:AE:6D:29:70:43:5B:05:18:B7:81:0B:0E:94:E8:03:82:32");
            if(context.getApplicationContext() instanceof UTKApplication) {
                Tracker tracker = ((UTKApplication)context.getApplicationContext()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("IsValid")
                                .setAction("BlockLauncher Free")
                                .setLabel(Boolean.toString(valid))
                                .build()
                );
            }
        }
        return valid;
    }

    public static boolean isBlockLauncherProValid(Context context) {
        boolean valid = true;
        if(isInstalled(context, "net.zhuoweizhang.mcpelauncher.pro")) {
            // Uses the same fingerprint constant as the free variant, so both packages pass only
            // when signed by the same certificate.
            valid = getCertificateSHA1Fingerprint(context, "net.zhuoweizhang.mcpelauncher.pro").equals("AC:1B:94:AE:6D:29:70:43:5B:05:18:B7:81:0B:0E:94:E8:03:82:32");
            if(context.getApplicationContext() instanceof UTKApplication) {
                Tracker tracker = ((UTKApplication)context.getApplicationContext()).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("IsValid")
                                .setAction("BlockLauncher Pro")
                                .setLabel(Boolean.toString(valid))
                                .build()
                );
            }
        }
        return valid;
    }


    /**
     * Both lookups run before reporting so the label can tell them apart: neither installed gives
     * "None", pro with or without free gives "Pro", and free alone gives "Free". The return value
     * is true if either is present.
     */
    public static boolean isBlockLauncherInstalled(Context context) {
        boolean free = isInstalled(context, "net.zhuoweizhang.mcpelauncher");
        boolean pro = isInstalled(context, "net.zhuoweizhang.mcpelauncher.pro");
        if(context.getApplicationContext() instanceof UTKApplication) {
            Tracker tracker = ((UTKApplication)context.getApplicationContext()).getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("IsInstalled")
                            .setAction("BlockLauncher")
                            .setLabel(!free && !pro ? "None" : pro ? "Pro" : "Free")
                            .build()
            );
        }
        return free || pro;
    }

    /**
     * Checks if MCPE/MasterAPP is installed
     *
     * @param context Context to use
     * @return Boolean if MCPE/MasterAPP is installed
     */
    public static boolean isMCPEMasterInstalled(Context context) {
        boolean installed = isInstalled(context, "com.groundhog.mcpemaster");
        if(context.getApplicationContext() instanceof UTKApplication) {
            Tracker tracker = ((UTKApplication)context.getApplicationContext()).getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("IsInstalled")
                            .setAction("MCPEMaster")
                            .setLabel(installed ? "installed" : "not installed")
                            .build()
            );
        }
        return installed;
    }

    /**
     * Checks if Minecraft/MinecraftPE is installed
     *
     * @param context Context to use
     * @return Boolean if Minecraft/MinecraftPE is installed
     */
    public static boolean isMinecraftInstalled(Context context) {
        boolean installed = isInstalled(context, "com.mojang.minecraftpe");
        if(context.getApplicationContext() instanceof UTKApplication) {
            Tracker tracker = ((UTKApplication)context.getApplicationContext()).getTracker();
            // Unlike the other install checks, the label carries the installed version name from
            // getVersionName rather than a fixed word, so the event shows which version is
            // present.
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("IsInstalled")
                            .setAction("Minecraft PE")
                            .setLabel(installed ? getVersionName(context, "com.mojang.minecraftpe") : "not installed")
                            .build()
            );
        }
        return installed;
    }

    /**
     * Checks if YouTube is installed
     *
     * @param context Context to use
     * @return Boolean if YouTube is installed
     */
    public static boolean isYouTubeInstalled(Context context) {
        boolean installed = isInstalled(context, "com.google.android.youtube");
        if(context.getApplicationContext() instanceof UTKApplication) {
            Tracker tracker = ((UTKApplication)context.getApplicationContext()).getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("IsInstalled")
                            .setAction("YouTube")
                            .setLabel(installed ? "installed" : "not installed")
                            .build()
            );
        }
        return installed;
    }

    /**
     * Check if a package is installed
     *
     * @param context Context to use
     * @param packageName Package to search for
     */
    public static boolean isInstalled(Context context, String packageName) {
        // Any lookup that does not throw NameNotFoundException counts as installed; the
        // GET_ACTIVITIES flag only widens what is fetched and the result is discarded.
        boolean result = true;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch(PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns if an app has been downloaded from PlayStore
     *
     * @param context Context to use
     * @param packageName Package to search for
     * @return Boolean, whether an installer package is recorded for the app
     */
    public static boolean isFromPlayStore(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        String installer = pm.getInstallerPackageName(packageName);
        // TextUtils.isEmpty treats null and "" alike, so a package with no recorded installer name
        // returns false.
        return !TextUtils.isEmpty(installer);
    }

    /**
     * Get the version code of an app
     *
     * @param context Context to use
     * @param packageName Package to search for
     * @return Integer, the version code of the installed app
     */
    public static int getVersionCode(Context context, String packageName) {
        // The empty catch keeps this initial value, so a package that is not found yields 0.
        int versionCode = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch(PackageManager.NameNotFoundException e) { }
        return versionCode;
    }

    /**
     * Get the version name of an app
     *
     * @param context Context to use
     * @param packageName Package to search for
     * @return String, the version name of the installed app
     */
    public static String getVersionName(Context context, String packageName) {
        // Stays null when the package is not found, because the empty catch leaves the initial
        // value.
        String versionName = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            versionName = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch(PackageManager.NameNotFoundException e) { }
        return versionName;
    }

    /**
     * Created on first use by getCertificateSHA1Fingerprint and reused afterwards; that method is
     * static synchronized, so the lazy creation cannot run twice at once.
     */
    private static CertificateFactory cf;

    /**
     * Gets SHA1 fingerprint of a certificate
     * @param packageName Package whose signing certificate is used
     * @return SHA1 fingerprint of the certificate
     */
    private static synchronized String getCertificateSHA1Fingerprint(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // GET_SIGNATURES is required for the signatures field of the returned PackageInfo to be
        // populated.
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch(PackageManager.NameNotFoundException e) {
            LogUtils.log(AppUtils.class, "Package (" + packageName + ") not found?", e);
        }

        // Only the first signature is read, so for a package with several signers just one
        // certificate is checked.
        Signature[] signatures = packageInfo.signatures;
        byte[] certBytes = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(certBytes);

        if(cf == null) {
            try {
                cf = CertificateFactory.getInstance("X509");
            } catch (Exception e) {
                LogUtils.log(AppUtils.class, "Failed to get CertificateFactory instance",e);
            }
        }

        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String hexString = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole DER encoding of the certificate from getEncoded; SHA-1
            // yields 20 bytes, which become 20 colon-separated pairs, the same count as in the
            // fixed constants.
            byte[] publicKey = md.digest(c.getEncoded());
            hexString = byte2HexFormatted(publicKey);

        } catch (Exception e1) {
            LogUtils.log(AppUtils.class, "Getting certificate failed", e1);
        }
        // hexString stays null if digesting or formatting throws.
        return hexString;
    }

    /**
     * Turns each byte into two uppercase hex digits joined by colons, for example {10, -1} becomes
     * "0A:FF".
     */
    private static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            // Integer.toHexString works on the sign-extended int, so -1 gives "ffffffff" and
            // keeping its last two characters yields "ff", while a one-digit result such as "a"
            // for 10 gets a leading zero.
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            // A colon follows every pair except the last, so there is no trailing separator.
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }
}
