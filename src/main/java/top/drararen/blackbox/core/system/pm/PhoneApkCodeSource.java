/*
 * Decides whether an app's code can be read straight from the APK files installed on the phone
 * rather than from a private copy, and copies the code-location fields of ApplicationInfo between
 * records. canUsePhoneCode and unchanged compare a stored BPackage with the phone's PackageInfo by
 * version, signers and, where needed, SHA-256 digests of the base and split files. Those
 * comparisons go through sameSigner, sameCurrentSigners, sameFile and sameSplits. A package counts
 * as a reference when isReference finds its base code path outside the host backing storage.
 */
package top.drararen.blackbox.core.system.pm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.utils.AbiUtils;
import top.drararen.blackbox.utils.Slog;

final class PhoneApkCodeSource {
    public PhoneApkCodeSource() {}

    /**
     * Returns false when the phone's base file is absent, and true with no stored package. A
     * reference or a resource update accepts any phone version at or above the stored one with
     * matching signers. A stored host copy needs the same version and byte-identical base and
     * splits. mVersionCode is read as unsigned, so -1 compares as 4294967295.
     */
    public static boolean canUsePhoneCode(BPackage previousPackage, PackageInfo phonePackage,
                                   boolean resourceUpdate) {
        if (phonePackage == null || phonePackage.applicationInfo == null ||
                phonePackage.applicationInfo.sourceDir == null ||
                !new File(phonePackage.applicationInfo.sourceDir).isFile()) {
            return false;
        }
        if (previousPackage == null) {
            return true;
        }
        if (!previousPackage.packageName.equals(phonePackage.packageName)) {
            return false;
        }
        // References follow the phone's installed app across upgrades, so a newer version is
        // allowed here; a downgrade or signer change is logged and refused.
        if (isReference(previousPackage) || resourceUpdate) {
            boolean versionIsCurrent = phonePackage.getLongVersionCode() >=
                    Integer.toUnsignedLong(previousPackage.mVersionCode);
            boolean signerMatches = sameSigner(previousPackage, phonePackage);
            if (!versionIsCurrent || !signerMatches) {
                Slog.w("PhoneApkCodeSource", "Rejected code reference for " +
                        phonePackage.packageName + ": previousVersion=" +
                        Integer.toUnsignedLong(previousPackage.mVersionCode) +
                        ", phoneVersion=" + phonePackage.getLongVersionCode() +
                        ", signerMatches=" + signerMatches +
                        ", storedSigners=" + (previousPackage.mSignatures == null
                        ? 0 : previousPackage.mSignatures.length));
            }
            return versionIsCurrent && signerMatches;
        }
        if (phonePackage.getLongVersionCode() !=
                Integer.toUnsignedLong(previousPackage.mVersionCode)) {
            return false;
        }
        // The split-identity checks in splits throw IllegalArgumentException, which is caught here
        // together with I/O errors so that any doubt rejects the phone code.
        try {
            return sameFile(previousPackage.baseCodePath,
                    phonePackage.applicationInfo.sourceDir) &&
                    sameSplits(previousPackage.applicationInfo,
                            phonePackage.applicationInfo);
        } catch (IOException | java.security.NoSuchAlgorithmException |
                 IllegalArgumentException e) {
            Slog.w("PhoneApkCodeSource",
                    "Cannot validate phone code for " + previousPackage.packageName, e);
            return false;
        }
    }

    public static File codeCluster(ApplicationInfo info) {
        return new File(BPackageManagerService.getInstalledPackageCodePath(info));
    }

    private static String[] copy(String[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * The public path fields are assigned first, and their arrays are cloned so later edits to
     * target do not reach source.
     */
    public static void copyCodeMetadata(ApplicationInfo source, ApplicationInfo target) {
        target.sourceDir = source.sourceDir;
        target.publicSourceDir = source.publicSourceDir;
        target.splitNames = copy(source.splitNames);
        target.splitSourceDirs = copy(source.splitSourceDirs);
        target.splitPublicSourceDirs = copy(source.splitPublicSourceDirs);
        target.nativeLibraryDir = source.nativeLibraryDir;
        // Hidden fields are copied reflectively; missing ones are skipped.
        for (String field : new String[]{
                "scanSourceDir", "scanPublicSourceDir", "primaryCpuAbi",
                "secondaryCpuAbi", "secondaryNativeLibraryDir",
                "nativeLibraryRootDir", "nativeLibraryRootRequiresIsa",
                "splitDependencies", "splitClassLoaderNames"}) {
            // Reflection copies values by reference, so a non-array value such as the split
            // dependency map stays shared between both objects. Fields absent on the running
            // platform are skipped without error.
            try {
                java.lang.reflect.Field sourceField =
                        ApplicationInfo.class.getDeclaredField(field);
                sourceField.setAccessible(true);
                sourceField.set(target, sourceField.get(source));
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    /**
     * Streams the file in 64 KiB chunks, so large APKs are hashed without being loaded whole.
     */
    private static byte[] digest(File file) throws IOException,
            java.security.NoSuchAlgorithmException {
        java.security.MessageDigest digest =
                java.security.MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        try (java.io.FileInputStream input = new java.io.FileInputStream(file)) {
            for (int count; (count = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
        }
        return digest.digest();
    }

    /**
     * Maps a path such as /data/app/x/base.apk to /data/app/x/oat/arm64/base.odex for the arm64
     * set. Paths not ending in .apk never have one.
     */
    private static boolean hasAdjacentOdex(String sourcePath, String instructionSet) {
        if (sourcePath == null || !sourcePath.endsWith(".apk")) {
            return false;
        }
        File apk = new File(sourcePath);
        String odexName = apk.getName().substring(0, apk.getName().length() - 4) + ".odex";
        return new File(apk.getParentFile(), "oat/" + instructionSet + "/" + odexName).isFile();
    }

    public static boolean isReference(BPackage bPackage) {
        return bPackage != null && !PackageManagerCompat.isHostBackingPath(bPackage.baseCodePath);
    }

    /**
     * Non-references get an empty PackageInfo. For references, the record from the core package
     * manager (flags 0) is written to a Parcel and read back, so the caller gets a separate
     * object. A package the manager no longer knows also yields an empty record.
     */
    public static PackageInfo packageMetadata(BPackage bPackage) {
        if (!isReference(bPackage)) {
            return new PackageInfo();
        }
        try {
            PackageInfo info = BlackBoxCore.getPackageManager()
                    .getPackageInfo(bPackage.packageName, 0);
            android.os.Parcel parcel = android.os.Parcel.obtain();
            try {
                info.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                return PackageInfo.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            return new PackageInfo();
        }
    }

    /**
     * True only when the sandbox runs 64-bit and AbiUtils finds 32-bit but no 64-bit native code
     * at the installed code path.
     */
    public static boolean requiresArm32Preparation(PackageInfo phonePackage) {
        AbiUtils abi = new AbiUtils(codeCluster(phonePackage.applicationInfo));
        return BlackBoxCore.is64Bit() && abi.is32Bit() && !abi.is64Bit();
    }

    /**
     * System apps are excluded. Otherwise, an oat/<isa>/<name>.odex beside the base APK or any
     * split, for the instruction set from nativeInstructionSet, makes this true.
     */
    public static boolean requiresPrivateDexLocation(ApplicationInfo phoneApplication) {
        if ((phoneApplication.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
            return false;
        }
        String instructionSet = SandboxApkFiles.nativeInstructionSet();
        if (hasAdjacentOdex(phoneApplication.sourceDir, instructionSet)) {
            return true;
        }
        if (phoneApplication.splitSourceDirs != null) {
            for (String splitSourceDir : phoneApplication.splitSourceDirs) {
                if (hasAdjacentOdex(splitSourceDir, instructionSet)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares signers as sets, so order and duplicates do not matter. signingInfo is preferred
     * over the older signatures field, and an empty stored list never matches.
     */
    private static boolean sameCurrentSigners(BPackage bPackage, PackageInfo phonePackage) {
        android.content.pm.Signature[] phone = phonePackage.signingInfo == null
                ? phonePackage.signatures
                : phonePackage.signingInfo.getApkContentsSigners();
        return bPackage.mSignatures != null && bPackage.mSignatures.length > 0 &&
                phone != null &&
                new java.util.HashSet<>(java.util.Arrays.asList(bPackage.mSignatures))
                        .equals(new java.util.HashSet<>(java.util.Arrays.asList(phone)));
    }

    /**
     * Null paths or missing files give false. Lengths are compared before hashing, so files of
     * different size are never read.
     */
    private static boolean sameFile(String firstPath, String secondPath) throws IOException,
            java.security.NoSuchAlgorithmException {
        if (firstPath == null || secondPath == null) {
            return false;
        }
        File first = new File(firstPath);
        File second = new File(secondPath);
        return first.isFile() && second.isFile() && first.length() == second.length() &&
                java.util.Arrays.equals(digest(first), digest(second));
    }

    /**
     * Accepts an exact set match first. A stored list of several signers equal, in order, to the
     * phone's certificate history is treated as legacy metadata. That is accepted only for a
     * single current signer, the same version and byte-identical files. A single stored signer
     * found anywhere in that history counts as a rotated key.
     */
    private static boolean sameSigner(BPackage bPackage, PackageInfo phonePackage) {
        android.content.pm.Signature[] phone = phonePackage.signingInfo == null
                ? phonePackage.signatures
                : phonePackage.signingInfo.getApkContentsSigners();
        if (bPackage.mSignatures != null && bPackage.mSignatures.length != 0 &&
                phone != null) {
            if (new java.util.HashSet<>(java.util.Arrays.asList(bPackage.mSignatures))
                    .equals(new java.util.HashSet<>(java.util.Arrays.asList(phone)))) {
                return true;
            }
            android.content.pm.Signature[] previous = bPackage.mSignatures;
            android.content.pm.Signature[] history = phonePackage.signingInfo == null
                    ? null
                    : phonePackage.signingInfo.getSigningCertificateHistory();
            if (previous.length > 1 && phonePackage.signingInfo != null &&
                    !phonePackage.signingInfo.hasMultipleSigners() &&
                    java.util.Arrays.equals(previous, history) &&
                    phonePackage.getLongVersionCode() ==
                            Integer.toUnsignedLong(bPackage.mVersionCode)) {
                try {
                    return sameFile(bPackage.baseCodePath, phonePackage.applicationInfo.sourceDir) &&
                            sameSplits(bPackage.applicationInfo, phonePackage.applicationInfo);
                } catch (IOException | java.security.NoSuchAlgorithmException |
                         IllegalArgumentException e) {
                    Slog.w("PhoneApkCodeSource",
                            "Cannot migrate legacy signing metadata for " + bPackage.packageName, e);
                    return false;
                }
            }
            if (previous.length == 1 && phonePackage.signingInfo != null &&
                    !phonePackage.signingInfo.hasMultipleSigners() &&
                    history != null && java.util.Arrays.asList(history).contains(previous[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits are matched by name, not position, so two apps listing the same splits in different
     * orders still compare equal. Both must have the same set of names, and each named pair must
     * be byte-identical.
     */
    private static boolean sameSplits(ApplicationInfo firstApplication,
                                      ApplicationInfo secondApplication) throws IOException,
            java.security.NoSuchAlgorithmException {
        java.util.Map<String, String> first = splits(firstApplication);
        java.util.Map<String, String> second = splits(secondApplication);
        if (!first.keySet().equals(second.keySet())) {
            return false;
        }
        for (String name : first.keySet()) {
            if (!sameFile(first.get(name), second.get(name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a name-to-path map sorted by name. No split paths gives an empty map. Missing names,
     * a length mismatch, a null entry or a repeated name (put returning a previous path) throws.
     */
    private static java.util.Map<String, String> splits(ApplicationInfo application) {
        java.util.TreeMap<String, String> splits = new java.util.TreeMap<>();
        String[] paths = application.splitSourceDirs;
        if (paths == null || paths.length == 0) {
            return splits;
        }
        String[] names = application.splitNames;
        if (names == null || names.length != paths.length) {
            throw new IllegalArgumentException("Missing split identities");
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null || paths[i] == null ||
                    splits.put(names[i], paths[i]) != null) {
                throw new IllegalArgumentException("Invalid split identity");
            }
        }
        return splits;
    }

    /**
     * A cheap check with no file hashing. It requires the same version, the same base path string,
     * split path arrays equal in order, the same native library directory and equal signer sets.
     * Non-references are never unchanged.
     */
    public static boolean unchanged(BPackage previousPackage, PackageInfo phonePackage) {
        if (!isReference(previousPackage) || phonePackage == null ||
                phonePackage.applicationInfo == null) {
            return false;
        }
        ApplicationInfo phone = phonePackage.applicationInfo;
        return phonePackage.getLongVersionCode() ==
                Integer.toUnsignedLong(previousPackage.mVersionCode) &&
                previousPackage.baseCodePath.equals(phone.sourceDir) &&
                java.util.Arrays.equals(previousPackage.applicationInfo.splitSourceDirs,
                        phone.splitSourceDirs) &&
                Objects.equals(previousPackage.applicationInfo.nativeLibraryDir,
                        phone.nativeLibraryDir) &&
                sameCurrentSigners(previousPackage, phonePackage);
    }
}
