package top.drararen.blackbox.core.system.pm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageParser;
import android.content.pm.Signature;

/** A package the sandbox holds, as parsed from its code. */
public class BPackage {
    public final PackageParser.Package parsed;
    public final String packageName;
    public final String baseCodePath;
    public final ApplicationInfo applicationInfo;
    public final Signature[] mSignatures;
    public final int mVersionCode;

    public BPackage(PackageParser.Package parsed) {
        this.parsed = parsed;
        packageName = parsed.packageName;
        baseCodePath = parsed.baseCodePath;
        applicationInfo = parsed.applicationInfo;
        mSignatures = parsed.mSigningDetails == null ? null : parsed.mSigningDetails.signatures;
        mVersionCode = parsed.mVersionCode;
    }
}
