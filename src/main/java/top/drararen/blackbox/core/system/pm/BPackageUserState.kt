/*
 * Holds one package's per-user state inside the sandbox and moves it through a Parcel. The parcel
 * constructor reads three flag bytes, then an int marker that decides which later sections follow.
 * writeToParcel always emits the three flags, APPLICATION_STATE_MARKER and every section, so its
 * write order must stay in step with the reads. isApplicationEnabled and isComponentEnabled turn
 * the stored 0..4 codes into a yes/no answer, falling back to the manifest's value for code 0. The
 * copy constructor gives a copy with its own collections.
 */
package top.drararen.blackbox.core.system.pm

import android.os.Parcel
import android.os.Parcelable

class BPackageUserState : Parcelable {
    @JvmField var applicationEnabledState: Int = 0 // 0: manifest default, 1: enabled, 2..4: disabled
    /**
     * Keys are component names, and a missing key reads as 0. Values coming from a parcel are
     * always 1..4, because the reader rejects anything else.
     */
    @JvmField var componentEnabledStates: MutableMap<String, Int> = HashMap()
    @JvmField var hidden: Boolean = false
    @JvmField var firstInstallTime: Long = 0L
    @JvmField var lastUpdateTime: Long = 0L
    @JvmField var grantedPermissions: MutableSet<String> = HashSet()
    @JvmField var deniedPermissions: MutableSet<String> = HashSet()
    @JvmField var stopped: Boolean = true; // Not launched yet
    @JvmField var installed: Boolean = false // Is package installed in this user?

    @JvmField var installingPackageName: String? = null
    @JvmField var installReason = 0
    @JvmField var packageSource = 0

    fun isApplicationEnabled(manifestEnabled: Boolean): Boolean {
        return when (applicationEnabledState) {
            0 -> manifestEnabled
            1 -> true
            else -> false
        }
    }

    fun isComponentEnabled(name: String, manifestEnabled: Boolean): Boolean {
        // Example: a component absent from the map with manifestEnabled false gives false; one
        // stored as 1 gives true even when the manifest disables it.
        return when (componentEnabledStates[name] ?: 0) {
            0 -> manifestEnabled
            1 -> true
            else -> false
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte(if (installed) 1 else 0)
        dest.writeByte(if (stopped) 1 else 0)
        dest.writeByte(if (hidden) 1 else 0)

        // This is the fullest marker, so the reader takes every section below, in this same order.
        dest.writeInt(APPLICATION_STATE_MARKER)

        dest.writeStringList(ArrayList(grantedPermissions))
        dest.writeStringList(ArrayList(deniedPermissions))
        // Two null strings fill the two slots that the reader skips with readString.
        dest.writeString(null)
        dest.writeString(null)

        dest.writeLong(firstInstallTime)
        dest.writeLong(lastUpdateTime)

        // Written as a count followed by name/state pairs. The reader rejects counts above 100000
        // and states outside 1..4.
        dest.writeInt(componentEnabledStates.size)
        for ((name, state) in componentEnabledStates) {
            dest.writeString(name)
            dest.writeInt(state)
        }

        dest.writeString(installingPackageName)
        dest.writeInt(installReason)
        dest.writeInt(packageSource)

        dest.writeInt(applicationEnabledState)
    }

    constructor(source: Parcel) {
        installed = source.readByte().toInt() != 0
        stopped = source.readByte().toInt() != 0
        hidden = source.readByte().toInt() != 0

        // When only the flag bytes are present, every other field keeps its default.
        if (source.dataAvail() > 0) {
            // The position is saved so the read can be undone when the int turns out not to be a
            // marker.
            val pos = source.dataPosition()
            val marker = source.readInt()

            // Each marker implies every section that the markers below it carry.
            val hasInstallMetadata = marker == INSTALL_METADATA_MARKER || marker == APPLICATION_STATE_MARKER
            val hasInstallSource = marker == INSTALL_SOURCE_MARKER || hasInstallMetadata
            // Example: COMPONENT_STATE_MARKER makes hasComponentStates, hasTimedState and
            // hasPermissionState true but hasInstallSource false. Component states are then read,
            // while the install source, install metadata and application state are not.
            val hasComponentStates = marker == COMPONENT_STATE_MARKER || hasInstallSource
            val hasTimedState = marker == TIMED_STATE_MARKER || hasComponentStates
            val hasPermissionState = marker == PERMISSION_STATE_MARKER ||
                    marker == INSTALLATION_STATE_MARKER ||
                    marker == ADVERTISING_STATE_MARKER ||
                    hasTimedState

            // No marker: the int read belongs to the granted permissions list.
            if (!hasPermissionState) {
                source.setDataPosition(pos)
            }

            // A -1 count yields null, which leaves grantedPermissions empty.
            val grantedPermissionsArr = source.createStringArrayList()
            if (grantedPermissionsArr != null) {
                grantedPermissions.addAll(grantedPermissionsArr)
            }
            if (hasPermissionState) {
                deniedPermissions.addAll(source.createStringArrayList() ?: emptyList<String>())
            }

            // INSTALLATION_STATE_MARKER adds one discarded string here. ADVERTISING_STATE_MARKER,
            // and every marker that implies timed state, adds both.
            if (marker == INSTALLATION_STATE_MARKER || marker == ADVERTISING_STATE_MARKER || hasTimedState) {
                source.readString()
            }

            if (marker == ADVERTISING_STATE_MARKER || hasTimedState) {
                source.readString()
            }

            if (hasTimedState) {
                firstInstallTime = source.readLong()
                lastUpdateTime = source.readLong()
            }

            if (hasComponentStates) {
                val numElements = source.readInt()
                if (numElements < 0 || numElements > 100000) {
                    throw IllegalArgumentException("Invalid component state count: $numElements")
                }

                for (j in 0 until numElements) {
                    // A null name fails with IllegalArgumentException.
                    val name = requireNotNull(source.readString())
                    val enabledState = source.readInt()
                    if (enabledState < 1 || enabledState >= 5) {
                        throw IllegalArgumentException("Invalid component state: $enabledState")
                    }
                    componentEnabledStates[name] = enabledState
                }
            }

            if (hasInstallSource) {
                installingPackageName = source.readString()
            }

            if (hasInstallMetadata) {
                installReason = source.readInt()
                packageSource = source.readInt()
            }

            // Only this marker carries the application state. It is limited to 0..4, the codes
            // that isApplicationEnabled handles.
            if (marker == APPLICATION_STATE_MARKER) {
                applicationEnabledState = source.readInt()
                if (applicationEnabledState < 0 || applicationEnabledState >= 5) {
                    throw IllegalArgumentException("Invalid application state")
                }
            }
        }
    }

    /**
     * The new HashSet and HashMap copies keep later changes to this object out of oldUserState's
     * collections. Strings and numbers are copied as they are.
     */
    constructor(oldUserState: BPackageUserState) {
        applicationEnabledState = oldUserState.applicationEnabledState
        installed = oldUserState.installed
        stopped = oldUserState.stopped
        hidden = oldUserState.hidden

        grantedPermissions = HashSet(oldUserState.grantedPermissions)
        deniedPermissions = HashSet(oldUserState.deniedPermissions)

        firstInstallTime = oldUserState.firstInstallTime
        lastUpdateTime = oldUserState.lastUpdateTime

        installingPackageName = oldUserState.installingPackageName
        installReason = oldUserState.installReason
        packageSource = oldUserState.packageSource

        componentEnabledStates = HashMap(oldUserState.componentEnabledStates)
    }

    /**
     * These are the same values as the field initialisers; create() is the variant that also marks
     * the package installed.
     */
    constructor() {
        installed = false
        stopped = true
        hidden = false
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        private const val INSTALL_METADATA_MARKER = -1095911757

        private const val INSTALL_SOURCE_MARKER = -1095911763

        private const val COMPONENT_STATE_MARKER = -1095910227

        private const val TIMED_STATE_MARKER = -1095914573

        private const val INSTALLATION_STATE_MARKER = -1095911748

        private const val ADVERTISING_STATE_MARKER = -1095913281

        private const val APPLICATION_STATE_MARKER = -1095909715

        private const val PERMISSION_STATE_MARKER = -1095913549

        /**
         * Android looks up this field to rebuild instances, and createFromParcel goes to the
         * parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BPackageUserState> = object : Parcelable.Creator<BPackageUserState> {
            override fun createFromParcel(source: Parcel): BPackageUserState {
                return BPackageUserState(source)
            }

            override fun newArray(size: Int): Array<BPackageUserState?> {
                return arrayOfNulls(size)
            }
        }


        @JvmStatic
        fun create(): BPackageUserState {
            return BPackageUserState().apply { installed = true }
        }
    }
}
