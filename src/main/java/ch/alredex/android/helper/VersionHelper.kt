/*
 * Builds a display label from the installed package's version name and code, adding the
 * upper-cased build type outside prod builds. A null context or a failed package lookup gives an
 * empty string.
 */
package ch.alredex.android.helper

import android.content.Context
import android.content.pm.PackageManager
import ch.alredex.android.BuildConfig
import java.util.Locale

object VersionHelper {
    fun versionLabel(context: Context?): String {
        context ?: return ""

        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = packageInfo.versionName
            val build = packageInfo.versionCode
            // The prod build type leaves the build type out of the label.
            val isProd = BuildConfig.BUILD_TYPE.equals("PROD", true)
            // The comparison ignores case. With version 1.2 and code 34, prod gives v1.2-34 and a
            // debug build gives v1.2-34 DEBUG.
            if (isProd)
                String.format(Locale.getDefault(), "v%s-%d", version, build)
            else
                String.format(Locale.getDefault(), "v%s-%d %s", version, build, BuildConfig.BUILD_TYPE.toUpperCase())
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
