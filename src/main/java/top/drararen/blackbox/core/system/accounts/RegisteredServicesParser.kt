/*
 * Opens an XML resource that a service names in its meta-data, using the resources of the
 * service's own application. getParser reads the resource id under the given key, resolves
 * Resources through getResources, and returns null when there is no meta-data, the id is 0, or
 * loading throws.
 */
package top.drararen.blackbox.core.system.accounts

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import top.drararen.blackbox.core.system.pm.PackageManagerCompat

class RegisteredServicesParser {
    fun getParser(
        context: Context,
        serviceInfo: ServiceInfo,
        name: String
    ): XmlResourceParser? {
        if (serviceInfo.metaData != null) {
            val resourceId = serviceInfo.metaData.getInt(name)
            // Bundle.getInt gives 0 for a missing key, so 0 also stands for "not declared".
            if (resourceId != 0) {
                try {
                    val applicationInfo = serviceInfo.applicationInfo
                    val resources = getResources(context, applicationInfo)
                    return resources?.getXml(resourceId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    fun getResources(
        context: Context,
        appInfo: ApplicationInfo
    ): Resources? {
        return PackageManagerCompat.getResources(context, appInfo)
    }
}
