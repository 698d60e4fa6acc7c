package top.drararen.blackbox.core

import java.io.File

/**
 * The sandbox's file path redirections: a path under a redirected prefix is read from its target
 * instead.
 */
class IOCore private constructor() {
    private val redirects = LinkedHashMap<String, String>()

    @Synchronized
    fun addRedirect(origin: String, target: String) {
        redirects[origin] = target
    }

    /** The path the file is really at: the longest matching redirected prefix replaced. */
    @Synchronized
    fun redirectPath(path: String): String {
        val rule = redirects.keys.filter { path == it || path.startsWith("$it/") }.maxByOrNull { it.length }
            ?: return path
        return redirects.getValue(rule) + path.substring(rule.length)
    }

    fun redirectPath(file: File): File = File(redirectPath(file.path))

    companion object {
        private val sCore = IOCore()

        @JvmStatic
        fun get(): IOCore = sCore
    }
}
