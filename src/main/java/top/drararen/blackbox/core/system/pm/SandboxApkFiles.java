/*
 * Keeps the sandbox's own copies of APK files under the app's files directory in "hosted-apks".
 * snapshot copies an APK, or a split set through snapshotSplits, into a temporary file and hashes
 * it while copying. It then renames the copy to its SHA-256 hex name, so identical content lands
 * on one path. owns recognises exactly those two naming shapes, and remove deletes only what owns
 * accepts. libraries and nativeLibraryDirectory derive where native code for a copy lives, and
 * stagePhonePackage copies a phone-installed app into "apk-imports".
 */
package top.drararen.blackbox.core.system.pm;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.utils.FileUtils;

final class SandboxApkFiles {
    public SandboxApkFiles() {}

    private static File directory() {
        return new File(BlackBoxCore.getContext().getFilesDir(), "hosted-apks");
    }

    /**
     * A directory gets its own lib folder. A file inside a 64-hex-digit split directory shares
     * that directory's lib. Any other file maps to hosted-apks/<name>-lib, for example abc.apk to
     * hosted-apks/abc.apk-lib.
     */
    public static File libraries(File baseApk) {
        if (baseApk.isDirectory()) {
            return new File(baseApk, "lib");
        }
        if (baseApk.getParentFile().getName().matches("[a-f0-9]{64}")) {
            return new File(baseApk.getParentFile(), "lib");
        }
        return new File(directory(), baseApk.getName() + "-lib");
    }

    /**
     * Uses the first supported ABI for the current process width, falling back to CPU_ABI when the
     * list is empty. arm64-v8a becomes arm64, armeabi-v7a becomes arm, and others such as x86_64
     * pass through unchanged.
     */
    public static String nativeInstructionSet() {
        String[] supportedAbis = android.os.Process.is64Bit()
                ? android.os.Build.SUPPORTED_64_BIT_ABIS
                : android.os.Build.SUPPORTED_32_BIT_ABIS;
        String primaryAbi = supportedAbis.length == 0
                ? android.os.Build.CPU_ABI
                : supportedAbis[0];
        if ("arm64-v8a".equals(primaryAbi)) {
            return "arm64";
        }
        if (primaryAbi.startsWith("armeabi")) {
            return "arm";
        }
        return primaryAbi;
    }

    /**
     * Extracted libraries sit directly in the root. Otherwise a per-instruction-set subfolder such
     * as lib/arm64 is used.
     */
    public static File nativeLibraryDirectory(File baseApk, ApplicationInfo application) {
        File root = libraries(baseApk);
        return (application.flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) != 0
                ? root
                : new File(root, nativeInstructionSet());
    }

    /**
     * Both paths are made canonical, so symbolic links and ".." cannot place a file outside the
     * store. Accepted shapes are hosted-apks/<64 hex>.apk and hosted-apks/<64 hex>/<name>.apk. Any
     * I/O error means not owned.
     */
    public static boolean owns(String path) {
        if (path == null) return false;
        try {
            java.io.File file = new java.io.File(path).getCanonicalFile();
            java.io.File root = directory().getCanonicalFile();
            if (!file.isFile()) return false;
            if (file.getParentFile().equals(root) &&
                    file.getName().matches("[a-f0-9]{64}\\.apk")) {
                return true;
            }
            return file.getName().endsWith(".apk") &&
                    root.equals(file.getParentFile().getParentFile()) &&
                    file.getParentFile().getName().matches("[a-f0-9]{64}");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Files inside a split directory are removed with the whole directory, which also holds their
     * shared lib folder. Single-file snapshots lose their sibling -lib folder and then the file
     * itself.
     */
    public static void remove(String path) {
        if (!owns(path)) return;
        File file = new File(path);
        if (file.getParentFile().getName().matches("[a-f0-9]{64}")) {
            FileUtils.deleteDir(file.getParentFile());
            return;
        }
        FileUtils.deleteDir(libraries(file));
        file.delete();
    }

    public static File snapshot(String apkPath) throws IOException,
            java.security.NoSuchAlgorithmException {
        File source = new File(apkPath).getCanonicalFile();
        Context context = BlackBoxCore.getContext();
        // The trailing slash keeps a sibling folder whose name only starts with the files
        // directory name from passing the prefix check.
        String filesRoot = context.getFilesDir().getCanonicalPath() + "/";
        if (!source.getPath().startsWith(filesRoot) ||
                (!source.isFile() && !source.isDirectory())) {
            throw new IllegalArgumentException("APK must be in the host's private workspace");
        }

        File directory = directory();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create APK directory");
        }
        if (source.isDirectory()) return snapshotSplits(source, directory);

        // Copying into a temporary file first means a partial copy is never visible under a
        // content-hash name.
        File temporary = File.createTempFile("snapshot-", ".apk", directory);
        try {
            java.security.MessageDigest digest =
                    java.security.MessageDigest.getInstance("SHA-256");
            try (java.io.FileInputStream input = new java.io.FileInputStream(source);
                 java.io.FileOutputStream output = new java.io.FileOutputStream(temporary)) {
                if (!temporary.setReadOnly()) throw new IOException("Cannot protect APK snapshot");
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // The data is synced to disk before the rename publishes it.
                output.getFD().sync();
            }

            // The snapshot is published under its SHA-256 content hash.
            StringBuilder builder = new StringBuilder();
            for (byte value : digest.digest()) {
                builder.append(String.format("%02x", value & 0xff));
            }
            File destination = new File(directory, builder + ".apk");
            // If that hash already exists, the earlier identical copy is kept and returned. In
            // either case the finally block deletes the temporary file, which after a successful
            // rename no longer exists.
            if (!destination.exists() && !temporary.renameTo(destination)) {
                throw new IOException("Cannot publish APK snapshot");
            }
            return destination;
        } finally {
            temporary.delete();
        }
    }

    /**
     * The directory must hold base.apk and at most 128 entries. Entries are sorted by name, so the
     * same set always hashes in the same order.
     */
    private static File snapshotSplits(File source, File directory)
            throws IOException, java.security.NoSuchAlgorithmException {
        File[] paths = source.listFiles();
        if (paths == null || paths.length == 0 || paths.length > 128 ||
                !new File(source, "base.apk").isFile()) {
            throw new IllegalArgumentException(
                    "A split package requires base.apk and its APK splits");
        }
        java.util.Arrays.sort(paths, java.util.Comparator.comparing(File::getName));
        java.security.MessageDigest digest =
                java.security.MessageDigest.getInstance("SHA-256");
        File temporary = java.nio.file.Files.createTempDirectory(
                directory.toPath(), "snapshot-").toFile();
        try {
            byte[] buffer = new byte[64 * 1024];
            for (File path : paths) {
                // Every entry must be a regular .apk file whose canonical parent is the source
                // directory, which rules out links leading elsewhere.
                if (!path.isFile() || !path.getName().endsWith(".apk") ||
                        !path.getCanonicalFile().getParentFile().equals(source)) {
                    throw new IllegalArgumentException(
                            "Split package must contain only regular APK files");
                }
                // Name and length are hashed too so the digest identifies the whole set.
                digest.update(path.getName().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // A zero byte ends the name, and the 8-byte big-endian length follows. This keeps
                // the boundaries between name, length and content distinct, as with "base.apk", 0,
                // length, then the bytes.
                digest.update((byte) 0);
                digest.update(java.nio.ByteBuffer.allocate(Long.BYTES)
                        .putLong(path.length()).array());
                File destination = new File(temporary, path.getName());
                try (java.io.FileInputStream input = new java.io.FileInputStream(path);
                     java.io.FileOutputStream output =
                             new java.io.FileOutputStream(destination)) {
                    if (!destination.setReadOnly()) {
                        throw new IOException("Cannot protect APK split");
                    }
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                    }
                    output.getFD().sync();
                }
            }

            StringBuilder builder = new StringBuilder();
            for (byte value : digest.digest()) {
                builder.append(String.format("%02x", value & 0xff));
            }
            // The published directory takes the hex digest as its name, with no .apk suffix, which
            // is the directory shape owns and remove expect.
            File published = new File(directory, builder.toString());
            if (!published.exists() && !temporary.renameTo(published)) {
                throw new IOException("Cannot publish split package");
            }
            return published;
        } finally {
            // Deleting the temporary directory always runs, so failures leave no partial copy;
            // after a successful rename the temporary path is gone.
            FileUtils.deleteDir(temporary);
        }
    }

    /**
     * Each call creates a fresh phone-* directory. The base is copied as base.apk, taking base.apk
     * from inside sourceDir when sourceDir is a directory. Splits become split-0.apk, split-1.apk
     * and so on, by their position in splitSourceDirs. Any failure deletes the partial directory
     * and rethrows.
     */
    public static File stagePhonePackage(ApplicationInfo application) throws IOException {
        File imports = new File(BlackBoxCore.getContext().getFilesDir(), "apk-imports");
        java.nio.file.Files.createDirectories(imports.toPath());
        File staged = java.nio.file.Files.createTempDirectory(
                imports.toPath(), "phone-").toFile();
        try {
            File source = new File(application.sourceDir);
            java.nio.file.Files.copy((source.isDirectory()
                            ? new File(source, "base.apk")
                            : source).toPath(),
                    new File(staged, "base.apk").toPath());
            if (application.splitSourceDirs != null) {
                for (int i = 0; i < application.splitSourceDirs.length; i++) {
                    java.nio.file.Files.copy(new File(application.splitSourceDirs[i]).toPath(),
                            new File(staged, "split-" + i + ".apk").toPath());
                }
            }
            return staged;
        } catch (IOException | RuntimeException e) {
            FileUtils.deleteDir(staged);
            throw e;
        }
    }
}
