package top.drararen.blackbox.core.system.pm;

/** What the package service keeps for one installed package (PackageSettingsStore persists it). */
public class BPackageSettings {
    public int appId;
    public String phoneSnapshotSource;
    public BPackageUserState state = new BPackageUserState();
    public BPackage pkg;
}
