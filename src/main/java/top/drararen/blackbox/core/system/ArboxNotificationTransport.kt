/*
 * Stands between a guest app and the notification binder interface on behalf of one virtual
 * package and user, answering or rewriting each transaction. Posts and cancels go to the host's
 * NotificationManager, with tags, channel ids and group ids prefixed by a namespace derived from
 * the package name's hash so that several guests can share the host's notification space. The
 * guest's original notifications, channels and groups are kept in local maps keyed by the guest's
 * own ids, and query transactions are answered from those maps. Delegate and listener queries are
 * answered locally, while a few transactions have the guest package swapped for the host package
 * and are forwarded to the real service. Foreground-service notifications are tracked per service
 * token, and onProcessDied and onPackageRemoved clear that state; the activeNotifications map also
 * serves as the lock for all notification state.
 */
package top.drararen.blackbox.core.system

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.Service
import android.content.AttributionSource
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.ServiceManager
import android.service.notification.StatusBarNotification
import black.android.app.NotificationMContext
import black.android.app.NotificationOContext
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import top.drararen.blackbox.core.system.am.ActiveServices
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.utils.Slog
import top.drararen.blackbox.utils.compat.AttributionSourceCompat
import top.drararen.blackbox.utils.compat.SystemPropertiesCompat
import top.drararen.blackreflection.BlackReflection

/**
 * Handles INotificationManager transactions for one guest package/user.
 *
 * Notifications, channels and groups are remapped into a package-scoped channel/group/tag
 * namespace and posted through the real NotificationManager.  The guest-facing foreground
 * notification id and token are stored only in this object.
 */
internal class ArboxNotificationTransport(
    context: Context,
    packageName: String,
    private val userId: Int,
    private val descriptor: String,
) {
    private val context = context
    private val virtualPackageName = packageName
    private val hostPackageName = context.packageName
    /**
     * Namespace is "arbox." plus the hex form of the package name's hashCode. For example, a hash
     * of 0x1A2B gives "arbox.1a2b", and a negative hash gives eight hex digits. Every mapped tag,
     * channel id and group id starts with it, which lets onPackageRemoved find this package's host
     * objects by prefix.
     */
    private val packageNamespace = "arbox." + Integer.toHexString(packageName.hashCode())
    private val notificationManager: NotificationManager = context.getSystemService(NotificationManager::class.java)
    /**
     * May be null, in which case forward throws and the forwarding handlers report a failure.
     */
    private val realService = ServiceManager.getService("notification")
    /**
     * Keyed by the guest's unmapped channel id and holding the guest's own channel object. Being a
     * LinkedHashMap, it returns channels in creation order. It is guarded by its own monitor.
     */
    private val channels = LinkedHashMap<String, NotificationChannel>()
    private val groups = LinkedHashMap<String, NotificationChannelGroup>()
    /**
     * Keyed by activeKey(guest tag, id) and guarded by its own monitor, which also protects
     * foregroundNotifications.
     */
    private val activeNotifications = LinkedHashMap<String, ActiveNotification>()
    /**
     * Maps a service token to the id of the foreground notification it posted. Foreground
     * notifications are always posted with a null guest tag.
     */
    private val foregroundNotifications = HashMap<IBinder, Int>()
    /**
     * Decides once, at construction, how to parse cancel requests, by counting the parameters of
     * the only cancelNotificationWithTag method on the interface. With 5 parameters an extra
     * op-package string precedes the tag; with 4 it does not. Any other count, or a method that is
     * missing or overloaded, makes construction throw.
     */
    private val cancelHasOpPackage =
        when (
            Class.forName("android.app.INotificationManager").methods
                .single { method -> method.name == "cancelNotificationWithTag" }
                .parameterTypes
                .size
        ) {
            4 -> false
            5 -> true
            else -> throw IllegalStateException("unsupported cancelNotificationWithTag signature")
        }
    /**
     * Uid reported in StatusBarNotification results. It is the guest package's uid for this user,
     * or the host app's uid when the package manager has no info for it.
     */
    private val virtualUid =
        BPackageManagerService.get().getApplicationInfo(packageName, 0, userId)?.uid
            ?: context.applicationInfo.uid

    /**
     * Record of one posted notification: the guest's tag and id, a clone of the notification as
     * the guest sent it (before mapping), and the post time in milliseconds.
     */
    class ActiveNotification(
        val tag: String?,
        val id: Int,
        val notification: Notification,
        val postTime: Long,
    )

    /**
     * Dispatches on the transaction code. It returns true when a reply has been written, including
     * a failure reply, and false for unhandled codes so that the caller can deal with them.
     * Several codes share one handler because that handler ignores the request body beyond what it
     * needs.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean =
        when (code) {
            20 -> handleAreNotificationsEnabled(data, reply)
            153 -> handleCanNotifyAsPackage(data, reply)
            10002 -> handleCanUseFullScreenIntent(data, reply)
            7 -> handleEnqueueWithTag(data, reply)
            8 -> handleCancelWithTag(data, reply)
            1 -> handleCancelAll(data, reply)
            33 -> handleCreateChannels(data, reply)
            32 -> handleCreateChannelGroups(data, reply)
            34 -> handleCreateChannelsForPackage(data, reply)
            45, 48 -> handleGetChannel(data, reply)
            49 -> handleDeleteChannel(data, reply)
            50, 51 -> handleGetChannels(data, reply)
            37, 57, 58 -> handleGetChannelGroups(data, reply)
            38, 56 -> handleGetChannelGroup(data, reply)
            55 -> handleDeleteChannelGroup(data, reply)
            146 -> handleGetAppActiveNotifications(data, reply)
            151 -> handleSetNotificationDelegate(data, reply)
            152 -> handleGetNotificationDelegate(data, reply)
            154 -> handleIsNotificationListenerAccessGranted(data, reply)
            /**
             * These codes are not handled locally; they are forwarded to the real service after
             * the leading package string is replaced.
             */
            4, 5, 6, 10001, 10003 -> forwardToast(code, data, reply)
            else -> false
        }

    /**
     * Shows or withdraws a service's foreground notification. It must be called with the token
     * used in earlier calls, because the previous id is looked up by that token. Example: the
     * token holds id 5 and a call arrives with id 7, so cancel(null, 5), then enqueue(null, 7),
     * and the map now holds 7. A later call with id 0 and flags 0 drops the map entry but leaves
     * notification 7 posted.
     */
    fun setServiceForeground(token: IBinder, id: Int, notification: Notification?, flags: Int) {
        synchronized(activeNotifications) {
            val previousId = foregroundNotifications[token]
            debugDelegate(
                "foreground package=$virtualPackageName token=$token id=$id previous=$previousId flags=$flags",
            )
            if (id != 0) {
                // A null notification with a non-zero id throws IllegalArgumentException before
                // anything is cancelled or recorded.
                requireNotNull(notification) { "null foreground notification" }
                if (previousId != null && previousId != id) {
                    cancel(null, previousId)
                }
                enqueue(null, id, notification)
                foregroundNotifications[token] = id
            } else {
                foregroundNotifications.remove(token)
                // The infix and binds tighter than !=, so this tests whether the
                // STOP_FOREGROUND_REMOVE bit is set.
                if (previousId != null && flags and Service.STOP_FOREGROUND_REMOVE != 0) {
                    cancel(null, previousId)
                }
            }
        }
    }

    /**
     * Tokens that are not RunningServiceRecord instances are skipped. The monitor is reentrant, so
     * the nested setServiceForeground calls take it again without blocking.
     */
    fun onProcessDied(process: ProcessRecord) {
        // Drop the foreground notification of every service owned by the dead process.
        synchronized(activeNotifications) {
            // Matching tokens are collected first, because setServiceForeground removes entries
            // from foregroundNotifications, and removing while iterating its keys would throw
            // ConcurrentModificationException.
            val tokens = ArrayList<IBinder>()
            val iterator = foregroundNotifications.keys.iterator()
            while (iterator.hasNext()) {
                val token = iterator.next()
                val foregroundService = token as? ActiveServices.RunningServiceRecord ?: continue
                if (foregroundService.ownerProcess === process) {
                    tokens.add(token)
                }
            }
            val tokenIterator = tokens.iterator()
            while (tokenIterator.hasNext()) {
                setServiceForeground(tokenIterator.next(), 0, null, Service.STOP_FOREGROUND_REMOVE)
            }
        }
    }

    /**
     * Clears everything this package has on the host. Notifications are found through the host
     * manager's active list by tag prefix, so they are cancelled even if they are not tracked
     * locally. Channels and groups are deleted by id prefix, local maps are emptied, and the
     * package's delegate entry is dropped from the shared map.
     */
    fun onPackageRemoved() {
        synchronized(activeNotifications) {
            val posted =
                notificationManager.activeNotifications.filter { notification ->
                    val tag = notification.tag
                    tag != null && tag.startsWith("$packageNamespace:")
                }
            for (notification in posted) {
                notificationManager.cancel(notification.tag, notification.id)
            }
            activeNotifications.clear()
            foregroundNotifications.clear()
        }
        val ownChannels =
            notificationManager.notificationChannels.filter { it.id.startsWith("$packageNamespace.channel.") }
        for (channel in ownChannels) {
            notificationManager.deleteNotificationChannel(channel.id)
        }
        val ownGroups =
            notificationManager.notificationChannelGroups.filter { it.id.startsWith("$packageNamespace.group.") }
        for (group in ownGroups) {
            notificationManager.deleteNotificationChannelGroup(group.id)
        }
        synchronized(channels) { channels.clear() }
        synchronized(groups) { groups.clear() }
        NOTIFICATION_DELEGATES.remove(delegateKey(virtualPackageName, userId))
    }

    /**
     * Every handler rewinds to position 0 and re-checks the interface token, so parsing does not
     * depend on how far the parcel was read before dispatch. Any exception, including a null
     * notification, becomes a failure reply through writeFailure.
     */
    private fun handleEnqueueWithTag(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            data.readString() // provenance package from the guest; never trusted
            data.readString() // op package
            val tag = data.readString()
            val id = data.readInt()
            val notification =
                data.readTypedObject(Notification.CREATOR)
                    ?: throw IllegalArgumentException("null notification")
            // The notification is posted under the host's user whatever user the guest asked for.
            data.readInt() // requested userId is deliberately ignored
            enqueue(tag, id, notification)
            reply.writeNoException()
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The request layout depends on cancelHasOpPackage. Trailing bytes after the userId throw, so
     * a layout mismatch becomes a failure reply instead of a wrong cancel.
     */
    private fun handleCancelWithTag(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            data.readString() // calling package
            if (cancelHasOpPackage) data.readString() // opPkg
            val tag = data.readString()
            val id = data.readInt()
            data.readInt() // intentionally ignored userId
            enforceNoDataAvail(data, "cancelNotificationWithTag")
            cancel(tag, id)
            reply.writeNoException()
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * Example: foreground ids are {3}, and tracked entries are (null,3), (null,4) and ("a",3).
     * Then (null,4) and ("a",3) are removed and cancelled, and (null,3) stays, since foreground
     * notifications are posted with a null tag. Host notifications that are not in the local map
     * are not touched.
     */
    private fun handleCancelAll(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            data.readString() // provenance package from guest
            data.readInt() // intentionally ignored userId
            enforceNoDataAvail(data, "cancelAllNotifications")
            // The map is snapshotted and pruned under the lock; the real cancels then run outside
            // it. Only notifications tracked here are cancelled, and foreground service
            // notifications are kept.
            val existing =
                synchronized(activeNotifications) {
                    val foregroundIds = foregroundNotifications.values.toSet()
                    val existing = ArrayList(activeNotifications.values.filter { it.tag != null || it.id !in foregroundIds })
                    for (notification in existing) activeNotifications.remove(activeKey(notification.tag, notification.id))
                    existing
                }
            for (notification in existing) {
                notificationManager.cancel(mappedTag(notification.tag), notification.id)
            }
            // Channels and groups are left in place.
            reply.writeNoException()
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * Items in the slice that are not NotificationChannel instances are skipped silently.
     */
    private fun handleCreateChannels(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            data.readString() // provenance package from guest
            for (item in readParceledListSliceItems(data)) {
                if (item is NotificationChannel) createChannel(item)
            }
            reply.writeNoException()
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The host group gets only the mapped id and the name, while the local map keeps the guest's
     * full object under its unmapped id, so queries return what the guest created.
     */
    private fun handleCreateChannelGroups(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            data.readString() // provenance package from guest
            for (item in readParceledListSliceItems(data)) {
                if (item !is NotificationChannelGroup) continue
                notificationManager.createNotificationChannelGroup(
                    NotificationChannelGroup(mappedGroupId(item.id), item.name),
                )
                synchronized(groups) { groups[item.id] = item }
            }
            reply.writeNoException()
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The target uid is read and dropped, and the channels are created for this virtual package.
     */
    private fun handleCreateChannelsForPackage(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            data.readString() // caller package from guest
            data.readInt() // target uid from guest
            for (item in readParceledListSliceItems(data)) {
                if (item is NotificationChannel) createChannel(item)
            }
            reply.writeNoException()
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * Two identifiers follow the uid. bestChannelId prefers the second when it is non-empty, so
     * ("x","chat") looks up "chat" and ("chat", null) looks up "chat". An unknown id writes a null
     * typed object.
     */
    private fun handleGetChannel(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            data.readString() // provenance package from guest
            data.readInt() // target uid/userId from guest; ignored
            val identifier1 = data.readString()
            val identifier2 = data.readString()
            val candidate = bestChannelId(identifier1, identifier2)
            val result = synchronized(channels) { channels[candidate] }
            reply.writeNoException()
            writeTypedObject(reply, result)
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * A copy of the values is taken under the lock, so the slice is not affected by later changes
     * to the map.
     */
    private fun handleGetChannelGroups(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // The rest of the request is not read.
            val result = synchronized(groups) { ArrayList(groups.values) }
            reply.writeNoException()
            writeTypedObject(reply, createParceledListSlice(result))
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The group id is picked by scanning the remaining strings with bestGroupIdCandidate. A result
     * of null or an unknown id writes a null typed object.
     */
    private fun handleGetChannelGroup(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val result = synchronized(groups) { groups[bestGroupIdCandidate(data)] }
            reply.writeNoException()
            writeTypedObject(reply, result)
            true
        }.getOrElse { writeFailure(reply, it) }

    private fun handleGetChannels(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // The rest of the request is not read.
            val result = synchronized(channels) { ArrayList(channels.values) }
            reply.writeNoException()
            writeTypedObject(reply, createParceledListSlice(result))
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The reply lists tracked notifications that are still posted on the host. A notification the
     * user dismissed on the host stays in activeNotifications but is filtered out here. Each
     * StatusBarNotification carries the virtual package name and uid, plus a clone of the guest's
     * original notification, so the guest sees its own channel and icon instead of the mapped
     * ones.
     */
    private fun handleGetAppActiveNotifications(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            data.readString() // provenance package from guest
            data.readInt() // intentionally ignored userId
            enforceNoDataAvail(data, "getAppActiveNotifications")
            val result = ArrayList<StatusBarNotification>()
            synchronized(activeNotifications) {
                // Only report notifications that are still posted on the real manager.
                val posted = HashSet<Pair<String?, Int>>()
                // The host list holds mapped tags, so each local entry is compared using
                // mappedTag(active.tag).
                for (notification in notificationManager.activeNotifications) {
                    posted.add(Pair(notification.tag, notification.id))
                }
                for (active in activeNotifications.values) {
                    if (!posted.contains(Pair(mappedTag(active.tag), active.id))) continue
                    result.add(
                        StatusBarNotification(
                            virtualPackageName,
                            virtualPackageName,
                            active.id,
                            active.tag,
                            virtualUid,
                            0,
                            0,
                            active.notification.clone(),
                            android.os.Process.myUserHandle(),
                            active.postTime,
                        ),
                    )
                }
            }
            reply.writeNoException()
            writeTypedObject(reply, createParceledListSlice(result))
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The host channel is deleted by its mapped id, and the local entry by the guest's id.
     */
    private fun handleDeleteChannel(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            data.readString() // provenance package from guest
            val channelId = data.readString()
            notificationManager.deleteNotificationChannel(mappedChannelId(channelId))
            synchronized(channels) { channels.remove(channelId) }
            reply.writeNoException()
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The groups monitor is held while removeChannelsInGroup takes the channels monitor, so the
     * lock order here is groups and then channels. Only local channel entries are removed
     * explicitly. When no id is found, nothing is deleted and success is still written.
     */
    private fun handleDeleteChannelGroup(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val groupId = bestGroupIdCandidate(data)
            synchronized(groups) {
                if (groupId != null) {
                    notificationManager.deleteNotificationChannelGroup(mappedGroupId(groupId))
                    groups.remove(groupId)
                    removeChannelsInGroup(groupId)
                }
            }
            reply.writeNoException()
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The answer comes from the real service for the host package, because the guest package
     * string is replaced before forwarding.
     */
    private fun handleAreNotificationsEnabled(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            forward(
                20,
                rewritePackagePrefix(data),
                reply,
            )
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The delegate comes from the shared map entry for this package and user. A null delegate
     * makes the result false.
     */
    private fun handleCanNotifyAsPackage(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val callingPackage = data.readString()
            val targetPackage = data.readString()
            val requestedUserId = data.readInt()
            enforceNoDataAvail(data, "canNotifyAsPackage")
            val delegate = NOTIFICATION_DELEGATES[delegateKey(virtualPackageName, userId)]
            // Allowed only when the virtual package asks for its own user and the target is the
            // delegate it registered.
            val allowed =
                requestedUserId == userId && callingPackage == virtualPackageName &&
                    targetPackage != null && targetPackage == delegate
            debugDelegate(
                "canNotifyAsPackage calling=$callingPackage target=$targetPackage delegate=$delegate " +
                    "requestedUser=$requestedUserId virtual=$virtualPackageName user=$userId allowed=$allowed",
            )
            reply.writeNoException()
            reply.writeBoolean(allowed)
            true
        }.getOrElse {
            debugDelegate("canNotifyAsPackage failed: ${error(it)}")
            writeFailure(reply, it)
        }

    /**
     * A request whose calling package is not this virtual package is ignored but still answered
     * with success. A null delegate removes the entry. The map is shared by every transport, so
     * the entry is seen by canNotifyAsPackage on any transport with the same package and user.
     */
    private fun handleSetNotificationDelegate(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val callingPackage = data.readString()
            val delegatePackage = data.readString()
            enforceNoDataAvail(data, "setNotificationDelegate")
            if (callingPackage == virtualPackageName) {
                val key = delegateKey(callingPackage, userId)
                if (delegatePackage == null) {
                    NOTIFICATION_DELEGATES.remove(key)
                } else {
                    NOTIFICATION_DELEGATES[key] = delegatePackage
                }
            }
            debugDelegate(
                "setNotificationDelegate package=$callingPackage delegate=$delegatePackage " +
                    "virtual=$virtualPackageName user=$userId",
            )
            reply.writeNoException()
            true
        }.getOrElse {
            debugDelegate("setNotificationDelegate failed: ${error(it)}")
            writeFailure(reply, it)
        }

    /**
     * Other calling packages receive null, and so does this package when it has no delegate.
     */
    private fun handleGetNotificationDelegate(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val callingPackage = data.readString()
            enforceNoDataAvail(data, "getNotificationDelegate")
            val delegate =
                if (callingPackage == virtualPackageName) {
                    NOTIFICATION_DELEGATES[delegateKey(callingPackage, userId)]
                } else {
                    null
                }
            debugDelegate(
                "getNotificationDelegate package=$callingPackage result=$delegate " +
                    "virtual=$virtualPackageName user=$userId",
            )
            reply.writeNoException()
            reply.writeString(delegate)
            true
        }.getOrElse {
            debugDelegate("getNotificationDelegate failed: ${error(it)}")
            writeFailure(reply, it)
        }

    /**
     * The listener is read as a nullable typed object; a null listener answers false.
     */
    private fun handleIsNotificationListenerAccessGranted(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val listener = data.readTypedObject(ComponentName.CREATOR)
            enforceNoDataAvail(data, "isNotificationListenerAccessGranted")
            // Answered locally: only listeners of the virtual package itself are granted.
            reply.writeNoException()
            reply.writeBoolean(listener != null && virtualPackageName == listener.packageName)
            true
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The guest's AttributionSource must be present but is then discarded. A fresh request naming
     * the host uid and package is sent instead. forward recycles that new parcel.
     */
    private fun handleCanUseFullScreenIntent(data: Parcel, reply: Parcel): Boolean =
        runCatching {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            requireNotNull(data.readTypedObject(AttributionSource.CREATOR))
            enforceNoDataAvail(data, "canUseFullScreenIntent")
            val rewritten = Parcel.obtain()
            rewritten.writeInterfaceToken(descriptor)
            rewritten.writeTypedObject(
                AttributionSourceCompat.source(context.applicationInfo.uid, hostPackageName),
                0,
            )
            forward(
                10002,
                rewritten,
                reply,
            )
        }.getOrElse { writeFailure(reply, it) }

    /**
     * Only the leading package string is rewritten; everything after it is copied unchanged.
     */
    private fun forwardToast(code: Int, data: Parcel, reply: Parcel): Boolean =
        runCatching {
            forward(code, rewritePackagePrefix(data), reply)
        }.getOrElse { writeFailure(reply, it) }

    /**
     * The clone is taken before mapping, so the stored copy keeps the guest's channel, group and
     * icon. If notify throws, the map is left unchanged. Reposting the same tag and id replaces
     * the entry and refreshes its post time.
     */
    private fun enqueue(declaredTag: String?, id: Int, source: Notification) {
        synchronized(activeNotifications) {
            val remembered = source.clone()
            val publishedTag = mappedTag(declaredTag)
            notificationManager.notify(publishedTag, id, mapNotification(source))
            activeNotifications[activeKey(declaredTag, id)] =
                ActiveNotification(declaredTag, id, Objects.requireNonNull(remembered), System.currentTimeMillis())
        }
    }

    /**
     * The host cancel runs even when nothing is tracked under this key.
     */
    private fun cancel(declaredTag: String?, id: Int) {
        synchronized(activeNotifications) {
            debugDelegate("cancel package=$virtualPackageName id=$id tag=$declaredTag")
            notificationManager.cancel(mappedTag(declaredTag), id)
            activeNotifications.remove(activeKey(declaredTag, id))
        }
    }

    /**
     * The channel is recorded locally only after the host accepted it. Creating the same id again
     * overwrites the stored object.
     */
    private fun createChannel(source: NotificationChannel) {
        notificationManager.createNotificationChannel(mapChannel(source))
        synchronized(channels) { channels[source.id] = source }
    }

    /**
     * Matching ids are gathered first and removed in a second pass, because removing while
     * iterating the map's entries would throw ConcurrentModificationException.
     */
    private fun removeChannelsInGroup(groupId: String) {
        val matches = ArrayList<String>()
        synchronized(channels) {
            for ((id, channel) in channels) {
                if (groupId == channel.group) matches.add(id)
            }
            for (id in matches) {
                channels.remove(id)
            }
        }
    }

    /**
     * This consumes the rest of the parcel. Null and empty strings are skipped. Example: with "p"
     * and "g1" remaining and "g1" a known group, it returns "g1"; if neither is known it also
     * returns "g1", as the last non-empty string. A read that throws restores the position and
     * ends the scan.
     */
    private fun bestGroupIdCandidate(data: Parcel): String? {
        // Scans the remaining string fields: a known group id wins, otherwise the last non-empty
        // string is returned.
        var caller: String? = null
        while (data.dataAvail() > 0) {
            val position = data.dataPosition()
            val candidate =
                try {
                    data.readString()
                } catch (e: Throwable) {
                    data.setDataPosition(position)
                    break
                }
            if (!candidate.isNullOrEmpty() && synchronized(groups) { groups.containsKey(candidate) }) {
                return candidate
            }
            if (!candidate.isNullOrEmpty()) {
                caller = candidate
            }
        }
        return caller
    }

    /**
     * Only the properties set below are copied into the host channel, under the mapped id, and the
     * group reference is mapped as well.
     */
    private fun mapChannel(source: NotificationChannel): NotificationChannel {
        val mappedId = mappedChannelId(source.id)
        val mapped = NotificationChannel(mappedId, source.name, source.importance)
        mapped.description = source.description
        mapped.setSound(source.sound, source.audioAttributes)
        mapped.setShowBadge(source.canShowBadge())
        mapped.lockscreenVisibility = source.lockscreenVisibility
        mapped.enableLights(source.shouldShowLights())
        mapped.lightColor = source.lightColor
        mapped.enableVibration(source.shouldVibrate())
        mapped.vibrationPattern = source.vibrationPattern
        if (source.group != null) {
            mapped.group = mappedGroupId(source.group!!)
        }
        return mapped
    }

    /**
     * If the mapped channel does not exist on the host, a default-importance fallback is created
     * first. For example, a null guest channel id maps to namespace + ".channel.default". The
     * mapping then rewrites hidden fields of a clone through reflection, and check throws
     * IllegalStateException when an accessor finds no field.
     */
    private fun mapNotification(source: Notification): Notification {
        val channelId = mappedChannelId(source.channelId)
        if (notificationManager.getNotificationChannel(channelId) == null) {
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, "Sandbox notifications", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val mapped = source.clone()
        val channelFields = BlackReflection.create(NotificationOContext::class.java, mapped, false)
        check(channelFields._check_mChannelId() != null) { "Notification channel field missing" }
        channelFields._set_mChannelId(channelId)
        source.group?.let { channelFields._set_mGroupKey(mappedGroupId(it)) }

        // Replace the guest's small icon with a framework drawable.
        val smallIconField =
            BlackReflection.create(NotificationMContext::class.java, mapped, false)
        check(smallIconField._check_mSmallIcon() != null) { "Notification small icon field missing" }
        smallIconField._set_mSmallIcon(
            Icon.createWithResource("android", android.R.drawable.stat_notify_more),
        )
        // The legacy int icon field is set too, so both icon fields agree.
        mapped.icon = android.R.drawable.stat_notify_more
        return mapped
    }

    /**
     * Example with namespace "arbox.1a2b": tag "x" becomes "arbox.1a2b:s:x" and a null tag becomes
     * "arbox.1a2b:n". The "s:" prefix keeps a guest tag "n" apart from the null tag.
     */
    private fun mappedTag(declaredTag: String?) =
        packageNamespace + ":" + (declaredTag?.let { "s:$it" } ?: "n")

    private fun mappedChannelId(channelId: String?) = packageNamespace + ".channel." + (channelId ?: "default")

    private fun mappedGroupId(groupId: String) = packageNamespace + ".group." + groupId

    /**
     * Returns true or throws, and callers turn the exception into a failure reply. The finally
     * block recycles data, so callers must pass a parcel built for this call and never the
     * incoming request.
     */
    private fun forward(code: Int, data: Parcel, reply: Parcel): Boolean {
        return try {
            val service = realService ?: throw IllegalStateException("real notification service rejected transaction $code")
            if (!ArboxBinderForwarder.transact(service, descriptor, code, data, reply, 0)) {
                throw IllegalStateException("real notification service rejected transaction $code")
            }
            true
        } finally {
            data.recycle()
        }
    }

    /**
     * Precondition: the first field after the interface token is a package string. The position
     * after that string marks where the opaque tail starts, and the tail is copied verbatim after
     * the host package.
     */
    private fun rewritePackagePrefix(source: Parcel): Parcel {
        source.setDataPosition(0)
        source.enforceInterface(descriptor)
        source.readString() // provenance package from guest
        val finalStart = source.dataPosition()
        val rewritten = Parcel.obtain()
        rewritten.writeInterfaceToken(descriptor)
        // The guest's package is replaced by the host package; the rest of the request is copied.
        rewritten.writeString(hostPackageName)
        ArboxBinderForwarder.appendOpaqueTail(source, rewritten, finalStart)
        return rewritten
    }

    private companion object {
        const val TAG = "ArboxNotificationTransport"
        /**
         * Process-wide and shared by every transport instance, keyed by delegateKey.
         */
        val NOTIFICATION_DELEGATES = ConcurrentHashMap<String, String>()

        @Suppress("UNCHECKED_CAST")
        fun <T> readTypedObject(data: Parcel, creator: Parcelable.Creator<*>): T? =
            if (Build.VERSION.SDK_INT >= 33) {
                data.readTypedObject(creator as Parcelable.Creator<T>)
            } else if (data.readInt() == 0) {
                null
            } else {
                creator.createFromParcel(data) as T
            }

        /**
         * Writes the same null-marker encoding that readTypedObject reads.
         */
        fun writeTypedObject(reply: Parcel, value: Parcelable?) {
            if (Build.VERSION.SDK_INT >= 33) {
                reply.writeTypedObject(value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            } else if (value == null) {
                reply.writeInt(0)
            } else {
                reply.writeInt(1)
                value.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            }
        }

        /**
         * ParceledListSlice is reached through reflection, both for its creator and for its
         * constructor.
         */
        fun parceledListSliceCreator(): Parcelable.Creator<*> =
            Class.forName("android.content.pm.ParceledListSlice").getField("CREATOR").get(null)
                as Parcelable.Creator<*>

        fun readParceledListSliceItems(data: Parcel): List<*> {
            val slice = readTypedObject<Any>(data, parceledListSliceCreator())
            return listFromParceledListSlice(slice)
        }

        fun createParceledListSlice(items: List<*>): Parcelable =
            Class.forName("android.content.pm.ParceledListSlice")
                .getConstructor(List::class.java)
                .newInstance(items) as Parcelable

        /**
         * Returns an empty list for a null slice or when getList does not return a List.
         */
        fun listFromParceledListSlice(slice: Any?): List<*> {
            if (slice == null) {
                return emptyList<Any>()
            }
            val result = slice.javaClass.getMethod("getList").invoke(slice)
            return result as? List<*> ?: emptyList<Any>()
        }

        /**
         * Used after the last expected field, so extra bytes fail the request instead of being
         * ignored.
         */
        fun enforceNoDataAvail(data: Parcel, operation: String) {
            if (data.dataAvail() != 0) {
                throw IllegalArgumentException("unexpected trailing $operation bytes=${data.dataAvail()}")
            }
        }

        fun debugDelegate(message: String) {
            // Logging is on only when the system property equals "1"; the default is "0".
            if ("1" == SystemPropertiesCompat.get("debug.arctrl.arbox_binder_route_log", "0")) {
                Slog.i(TAG, message)
            }
        }

        fun bestChannelId(firstCandidate: String?, secondCandidate: String?): String? {
            return if (!secondCandidate.isNullOrEmpty()) secondCandidate else firstCandidate
        }

        /**
         * The failure is reported as an IllegalStateException carrying the original class name and
         * message, a type Parcel.writeException can carry. Returning true marks the transaction as
         * handled.
         */
        fun writeFailure(reply: Parcel, throwable: Throwable): Boolean {
            reply.writeException(
                IllegalStateException(throwable.javaClass.simpleName + ": " + throwable.message),
            )
            return true
        }

        fun activeKey(tag: String?, id: Int) = (tag ?: "\u0000") + "\u0001" + id

        /**
         * Example: package "pkg" and user 0 give "pkg#0".
         */
        fun delegateKey(packageName: String, userId: Int) = "$packageName#$userId"

        fun error(throwable: Throwable): String {
            // The cause is preferred, so errors raised through reflection report the underlying
            // exception.
            val cause = throwable.cause ?: throwable
            return cause.javaClass.simpleName + ":" + cause.message
        }
    }
}
