package top.drararen.blackbox.core.system.user

/** Sandbox uids follow the platform's layout: userId * 100000 + appId. */
object BUserHandle {
    const val PER_USER_RANGE = 100000

    @JvmStatic
    fun getUserId(uid: Int): Int = uid / PER_USER_RANGE

    @JvmStatic
    fun getUid(userId: Int, appId: Int): Int = userId * PER_USER_RANGE + appId % PER_USER_RANGE
}
