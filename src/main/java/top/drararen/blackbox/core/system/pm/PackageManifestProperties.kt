/*
 * Looks up one <property> entry in an installed package's manifests and returns it as a
 * PackageManager.Property. find opens the base APK and every split in a new asset manager obtained
 * through BlackReflection. It then walks each AndroidManifest.xml with a pull parser while
 * tracking the depth of <application> and of the current component tag. A matching tag's
 * attributes are resolved through a Resources built on that asset manager. property() then picks a
 * Property constructor from the value's type, and createProperty calls it by reflection.
 */
package top.drararen.blackbox.core.system.pm

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.TypedArray
import android.util.TypedValue

import black.android.content.res.AssetManagerContext
import black.android.content.res.AssetManagerStatic

import org.xmlpull.v1.XmlPullParser

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackreflection.BlackReflection

object PackageManifestProperties {
    /**
     * TypedArray indices follow this order: 0 is name, 1 is value and 2 is resource, as read by
     * find and property().
     */
    private val attributes = intArrayOf(
        android.R.attr.name,
        android.R.attr.value,
        android.R.attr.resource,
    )

    private const val ANDROID = "http://schemas.android.com/apk/res/android"
    private val components = setOf("activity", "activity-alias", "receiver", "service", "provider")

    /**
     * Examples with pkg "com.app": ".Main" gives "com.app.Main", "Main" gives "com.app.Main",
     * "x.Main" stays as it is, and null stays null.
     */
    private fun componentName(pkg: String, name: String?): String? = when {
        name == null -> null
        name.startsWith('.') -> pkg + name
        !name.contains('.') -> "$pkg.$name"
        else -> name
    }

    @JvmStatic
    fun find(info: ApplicationInfo, name: String, className: String?): PackageManager.Property? {
        val assetManager = BlackReflection.create(AssetManagerStatic::class.java, null, false)._new()
        return try {
            // The base APK comes first and the splits after it, so a matching property in a split
            // replaces one found in the base.
            val sourceDirs = buildList {
                add(info.sourceDir)
                addAll(info.splitSourceDirs ?: emptyArray())
            }

            // All paths are added before any parsing starts, and a cookie of 0 aborts the lookup
            // with IllegalStateException.
            val cookies = sourceDirs.map { sourceDir ->
                val cookie = BlackReflection.create(AssetManagerContext::class.java, assetManager, false).addAssetPath(sourceDir)
                if (cookie != null && cookie == 0) {
                    throw IllegalStateException("Cannot read installed manifest: $sourceDir")
                }
                cookie
            }

            val hostResources = BlackBoxCore.getContext().resources
            // Built on the package's asset manager so that resource values come from the package,
            // paired with the host's display metrics and configuration.
            val resources = Resources(
                assetManager,
                hostResources.displayMetrics,
                hostResources.configuration
            )
            // Every manifest is scanned; the last matching property wins.
            var result: PackageManager.Property? = null
            for (cookie in cookies) {
                assetManager.openXmlResourceParser(cookie!!, "AndroidManifest.xml").use { parser ->
                    var applicationDepth = -1
                    var componentDepth = -1
                    var componentName: String? = null

                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        // An end tag reports the same depth as its start tag, which is how leaving
                        // the application or the component is detected.
                        if (parser.eventType == XmlPullParser.END_TAG) {
                            if (parser.depth == componentDepth) {
                                componentDepth = -1
                                componentName = null
                            }
                            if (parser.depth == applicationDepth) {
                                applicationDepth = -1
                            }
                        } else if (parser.eventType == XmlPullParser.START_TAG) {
                            when {
                                parser.name == "application" -> applicationDepth = parser.depth
                                // Only listed tags directly inside <application> count as
                                // components; deeper elements leave componentDepth unchanged.
                                applicationDepth > 0 &&
                                        parser.depth == applicationDepth + 1 &&
                                        parser.name in components -> {
                                    componentDepth = parser.depth
                                    componentName = componentName(info.packageName, parser.getAttributeValue(ANDROID, "name"))
                                }
                                // With className null, only application-level properties match,
                                // because componentName is null outside a component and
                                // componentDepth + 1 is 0 there. With a class name, only
                                // properties directly inside that component match.
                                parser.name == "property" &&
                                        applicationDepth > 0 &&
                                        (
                                            parser.depth == applicationDepth + 1 || parser.depth == componentDepth + 1
                                        ) &&
                                        componentName == className -> {
                                    // The array is recycled right after the name check, before the
                                    // next tag is parsed.
                                    resources.obtainAttributes(parser, attributes).use { values ->
                                        if (values.getString(0) == name) {
                                            result = property(name, info.packageName, componentName, values)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            result
        } finally {
            assetManager.close()
        }
    }

    /**
     * A resource attribute wins over value: its id is passed with true, while a plain integer
     * value is passed with false. Boolean, float and string values use their own constructors. Any
     * other value type gives null.
     */
    private fun property(
        name: String,
        pkg: String,
        component: String?,
        values: TypedArray
    ): PackageManager.Property? = when {
        values.hasValue(2) -> createProperty(
            arrayOf(
                String::class.java,
                Int::class.javaPrimitiveType!!,
                Boolean::class.javaPrimitiveType!!,
                String::class.java,
                String::class.java,
            ),
            name,
            values.getResourceId(2, 0),
            true,
            pkg,
            component,
        )
        else -> {
            // peekValue returns null when the tag has no value attribute, and then no property is
            // built.
            val value = values.peekValue(1) ?: return null
            when (value.type) {
                TypedValue.TYPE_INT_BOOLEAN -> createProperty(
                    arrayOf(
                        String::class.java,
                        Boolean::class.javaPrimitiveType!!,
                        String::class.java,
                        String::class.java,
                    ),
                    name,
                    values.getBoolean(1, false),
                    pkg,
                    component,
                )
                TypedValue.TYPE_FLOAT -> createProperty(
                    arrayOf(
                        String::class.java,
                        Float::class.javaPrimitiveType!!,
                        String::class.java,
                        String::class.java,
                    ),
                    name,
                    values.getFloat(1, 0f),
                    pkg,
                    component,
                )
                TypedValue.TYPE_STRING -> createProperty(
                    arrayOf(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                    ),
                    name,
                    values.getString(1),
                    pkg,
                    component,
                )
                in TypedValue.TYPE_FIRST_INT..TypedValue.TYPE_LAST_INT -> createProperty(
                    arrayOf(
                        String::class.java,
                        Int::class.javaPrimitiveType!!,
                        Boolean::class.javaPrimitiveType!!,
                        String::class.java,
                        String::class.java,
                    ),
                    name,
                    values.getInt(1, 0),
                    false,
                    pkg,
                    component,
                )
                else -> null
            }
        }
    }

    /**
     * recycle runs even when block throws, so the TypedArray must not be used after block returns.
     */
    private inline fun <T> TypedArray.use(block: (TypedArray) -> T): T =
        try {
            block(this)
        } finally {
            recycle()
        }

    /**
     * getConstructor needs the exact parameter types, so primitives must be listed as primitives.
     * A mismatch throws NoSuchMethodException.
     */
    private fun createProperty(types: Array<Class<*>>, vararg values: Any?): PackageManager.Property =
        PackageManager.Property::class.java
            .getConstructor(*types)
            .newInstance(*values) as PackageManager.Property
}
