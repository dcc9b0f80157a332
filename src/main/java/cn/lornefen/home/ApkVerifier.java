/*
 * Rechecks a downloaded APK against the installed app and the expected UpdateInfo before
 * installation. verify bounds the file size and loads both package infos with the signing flag
 * suited to the SDK level. validate then requires the same package name, the exact announced
 * version code and name, a code strictly above the installed one, and an identical set of signers.
 */
package cn.lornefen.home;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** 安装前复核 Android 包身份、版本号，以及与当前签名集合是否一致。 */
final class ApkVerifier {
    static void verify(Context context, File apk, UpdateInfo expected) throws IOException {
        if (!apk.isFile() || apk.length() < 1 || apk.length() > ApkDownloader.MAX_BYTES)
            throw new IOException("安装包不完整，请重新下载");
        PackageManager pm = context.getPackageManager();
        // From API 28 the signing certificates replace the older signatures field, and signatures
        // and version branch on the same level.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        try {
            PackageInfo current = pm.getPackageInfo(context.getPackageName(), flags);
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            validate(archive, current, expected, context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("无法读取当前应用签名", e);
        }
    }

    static void validate(PackageInfo archive, PackageInfo current, UpdateInfo expected,
                         String packageName) throws IOException {
        if (archive == null || !packageName.equals(archive.packageName))
            throw new IOException("安装包不是 Lornefen Home，已停止更新");
        long archiveCode = version(archive);
        if (archiveCode != expected.versionCode ||
                !expected.versionName.equals(archive.versionName))
            throw new IOException("安装包版本与更新说明不一致，已停止更新");
        // Equal codes also fail, so reinstalling the running version is refused.
        if (archiveCode <= version(current))
            throw new IOException("当前已经是这个版本或更新版本，无需安装");
        if (!sameSignatures(signatures(current), signatures(archive)))
            throw new IOException("安装包签名与当前 App 不一致，已停止更新");
    }

    private static Signature[] signatures(PackageInfo info) {
        // On API 28 and above, the APK's current content signers are compared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null)
            return info.signingInfo.getApkContentsSigners();
        return info.signatures;
    }

    /**
     * This is a multiset comparison where each current signer must claim a distinct, unused
     * archive signer with the same encoded bytes, and equal lengths make the match one-to-one. For
     * example, [A,B] against [B,A] passes, but [A,A] against [A,B] fails because the second A
     * finds no unused A.
     */
    static boolean sameSignatures(Signature[] current, Signature[] archive) {
        if (current == null || archive == null || current.length == 0
                || current.length != archive.length) return false;
        boolean[] used = new boolean[archive.length];
        outer:
        for (Signature left : current) {
            if (left == null) return false;
            for (int i = 0; i < archive.length; i++) {
                if (!used[i] && archive[i] != null && Arrays.equals(left.toByteArray(),
                        archive[i].toByteArray())) {
                    used[i] = true;
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * On API 28 and above this reads the long version code, and older releases fall back to the
     * int field.
     */
    private static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }
}
