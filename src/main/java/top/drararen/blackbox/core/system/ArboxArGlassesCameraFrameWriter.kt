/*
 * Exposes an optional glasses camera library, loaded by reflection, as a frame writer factory for
 * ArboxSurfaceFrameProducer. Factory resolves the library's shared factory once, when it is built;
 * open() asks that factory for a writer bound to a Surface and wraps it, and writeFrame and close
 * then call into the wrapped writer by reflection. When the library classes cannot be loaded, the
 * delegate is null and open returns null, so callers must cope with having no writer. A status
 * listener passed in can be adapted to the library's listener type through a dynamic proxy.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.view.Surface
import top.drararen.blackbox.utils.Slog
import java.lang.reflect.Proxy

internal class ArboxArGlassesCameraFrameWriter private constructor(private val delegate: Any) :
    ArboxSurfaceFrameProducer.RealFrameWriter {
    /**
     * Each frame is a reflective call, and exceptions thrown by the delegate reach the caller
     * wrapped in InvocationTargetException.
     */
    override fun writeFrame(): Boolean =
        delegate.javaClass.getMethod("writeFrame").invoke(delegate) as Boolean

    /**
     * AutoCloseable is preferred, with a reflective close() as the fallback; every error is
     * swallowed so teardown code can call this without guarding it.
     */
    override fun close() {
        try {
            (delegate as? AutoCloseable)?.close()
                ?: delegate.javaClass.getMethod("close").invoke(delegate)
        } catch (_: Throwable) {
        }
    }

    internal class Factory(context: Context, listener: Any?) :
        ArboxSurfaceFrameProducer.RealFrameWriterFactory {
        /**
         * Resolved once per Factory; null here means the library is unavailable.
         */
        private val delegate = loadFactory(context, listener)
        /**
         * Limits the open-failure warning to the first failure of this factory; later failures
         * return null without logging.
         */
        private var openFailed = false

        override fun open(surface: Surface?): ArboxSurfaceFrameProducer.RealFrameWriter? {
            val factory = delegate ?: return null
            // A missing or no longer valid surface yields null without calling into the library.
            if (surface == null || !surface.isValid) return null
            return try {
                val writer =
                    factory.javaClass.getMethod("open", Surface::class.java).invoke(factory, surface)
                        ?: return null
                // This lookup sits inside the inner try. A writer without getSourceName still
                // falls back to the other names and is used.
                // The name is only logged. It comes from getSourceName, then the private
                // sourceName field, then the class simple name.
                val name = try {
                    val getSourceName = writer.javaClass.getMethod("getSourceName")
                    getSourceName.invoke(writer) as? String
                } catch (_: Throwable) {
                    runCatching {
                        writer.javaClass.getDeclaredField("sourceName").apply {
                            isAccessible = true
                        }.get(writer) as? String
                    }.getOrNull()
                } ?: writer.javaClass.simpleName
                Slog.i(TAG, "Using glasses camera source: $name")
                ArboxArGlassesCameraFrameWriter(writer)
            } catch (throwable: Throwable) {
                if (!openFailed) {
                    openFailed = true
                    Slog.w(TAG, "Unable to open glasses camera source: ${message(throwable)}")
                }
                null
            }
        }
    }

    companion object {
        private const val TAG = "ArboxArGlassesCameraFrame"

        private const val MAX_EMPTY_READS_BEFORE_RECONNECT = 30
        private const val STATUS_INTERVAL_MS = 500L

        private const val OPTIONS =
            "com.nortevo.arglass.ArGlassCameraSurfaceOptions"
        private const val LISTENER =
            "com.nortevo.arglass.ArGlassCameraSurfaceStatusListener"
        private const val WRITERS =
            "com.nortevo.arglass.ArGlassCameraSurfaceWriters"

        @JvmStatic
        fun factory(context: Context): ArboxSurfaceFrameProducer.RealFrameWriterFactory =
            factory(context, listener = null)

        @JvmStatic
        fun factory(
            context: Context,
            listener: Any?
        ): ArboxSurfaceFrameProducer.RealFrameWriterFactory =
            Factory(context.applicationContext, listener)

        /**
         * Builds the library options from the two constants, in that order, and calls the static
         * sharedBestFactory with the context, the options and the bridged listener. Any missing
         * class or method, or any thrown error, is logged at info level and yields null.
         */
        private fun loadFactory(context: Context, listener: Any?): Any? {
            return try {
                val optionsClass = Class.forName(OPTIONS)
                val options = optionsClass.getConstructor(
                    Int::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType
                ).newInstance(MAX_EMPTY_READS_BEFORE_RECONNECT, STATUS_INTERVAL_MS)
                val listenerClass = Class.forName(LISTENER)
                val writersClass = Class.forName(WRITERS)
                writersClass.getMethod(
                    "sharedBestFactory",
                    Context::class.java,
                    optionsClass,
                    listenerClass
                ).invoke(null, context, options, bridgeListener(listenerClass, listener))
            } catch (throwable: Throwable) {
                Slog.i(TAG, "Glasses camera library unavailable: ${message(throwable)}")
                null
            }
        }

        /**
         * A null listener stays null, and one that already implements the library interface is
         * passed through unchanged. Anything else is wrapped in a proxy that turns each status
         * event into a string and passes it to a Kotlin (String) -> Unit lambda, or else to a
         * public one-argument onStatus method; if the listener has neither, the events are
         * dropped.
         */
        private fun bridgeListener(listenerClass: Class<*>, listener: Any?): Any? {
            if (listener == null) return null
            if (listenerClass.isInstance(listener)) return listener
            val onStatus = listener.javaClass.methods.firstOrNull {
                it.name == "onStatus" && it.parameterCount == 1
            }
            val callback: (String) -> Unit = { status ->
                if (listener is Function1<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    (listener as Function1<String, Unit>).invoke(status)
                } else onStatus?.invoke(listener, status)
            }
            return Proxy.newProxyInstance(
                listenerClass.classLoader,
                arrayOf(listenerClass)
            ) { _, method, args ->
                if (method.name == "onStatus" && !args.isNullOrEmpty()) {
                    val event = args[0]
                    callback(
                        runCatching {
                            // The event's toDebugString is used when it exists, and toString
                            // otherwise.
                            event.javaClass.getMethod("toDebugString").invoke(event) as String
                        }.getOrElse { event.toString() }
                    )
                }
                null
            }
        }

        /**
         * Reports the deepest cause, so an InvocationTargetException wrapping
         * IllegalStateException("x") is logged as "IllegalStateException: x".
         */
        private fun message(throwable: Throwable): String {
            val root = rootCause(throwable)
            return "${root.javaClass.simpleName}: ${root.message}"
        }

        private fun rootCause(throwable: Throwable): Throwable =
            throwable.cause?.let(::rootCause) ?: throwable
    }
}
