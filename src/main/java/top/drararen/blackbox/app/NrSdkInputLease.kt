/*
 * Polls a content provider every two seconds for an input snapshot delivered as SharedMemory and
 * hands the read-only mapping to native code. Each lease runs its own HandlerThread. A companion
 * owner shared by all instances lets only the newest lease publish, and a new lease clears the
 * native page before taking over. close stops polling, clears the page if this lease still owns
 * it, and then unmaps and quits on the handler thread.
 */
package top.drararen.blackbox.app

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SharedMemory
import android.util.Log
import java.nio.ByteBuffer
import top.drararen.blackbox.core.NativeCore
import top.drararen.blackbox.proxy.ProxyManifest

internal class NrSdkInputLease(context: Context) : AutoCloseable {
    private val resolver = context.contentResolver
    private val uri = Uri.parse("content://${ProxyManifest.getBindProvider()}")
    private val thread = HandlerThread("NR input").apply { start() }
    private val handler = Handler(thread.looper)
    @Volatile
    private var closed = false
    /**
     * Touched only on the handler thread, by renew and by the block that close posts.
     */
    private var mapped: ByteBuffer? = null
    private val renew = object : Runnable {
        override fun run() {
            if (closed) return
            try {
                val lease = Bundle().apply {
                    putBoolean("input_snapshot_v2", true)
                }
                // The SharedMemory is closed right after mapping; the returned buffer is what gets
                // kept and later unmapped. A missing bundle or key gives null.
                val page = resolver.call(uri, "nrsdk.readInput", null, lease)
                    ?.getParcelable<SharedMemory>("input_snapshot_v2")
                    ?.use { it.mapReadOnly() }
                // Native code is switched to the new page, or to null, before the previous mapping
                // is unmapped.
                publish(this@NrSdkInputLease, page)
                mapped?.let(SharedMemory::unmap)
                mapped = page
            } catch (failure: RuntimeException) {
                Log.w("BiggerDroidNR", "Input broker unavailable", failure)
            }
            if (!closed) handler.postDelayed(this, 2_000L)
        }
    }

    private companion object {
        val pageLock = Any()
        // 当前拥有 native 输入页面的 lease；只有它能发布页面。
        var owner: NrSdkInputLease? = null

        /**
         * The owner check under pageLock stops a renew still running on an older lease from
         * overwriting the page of the newer one.
         */
        fun publish(lease: NrSdkInputLease, page: ByteBuffer?) {
            synchronized(pageLock) {
                if (owner === lease) {
                    NativeCore.setNrSdkInputPage(page)
                }
            }
        }
    }

    init {
        // 新 lease 先清空 native 输入页面，再接管所有权。
        synchronized(pageLock) {
            NativeCore.setNrSdkInputPage(null)
            owner = this
        }
        // The first poll runs right away on the lease's thread.
        handler.post(renew)
    }

    override fun close() {
        // Set first, so a renew already in progress will not reschedule itself.
        closed = true
        synchronized(pageLock) {
            if (owner === this) {
                NativeCore.setNrSdkInputPage(null)
                owner = null
            }
        }
        handler.removeCallbacks(renew)
        // Because it is posted to the same thread, this runs after any renew in progress, so it
        // unmaps the last mapping; quitSafely then ends the thread.
        handler.post {
            mapped?.let(SharedMemory::unmap)
            mapped = null
            thread.quitSafely()
        }
    }
}
