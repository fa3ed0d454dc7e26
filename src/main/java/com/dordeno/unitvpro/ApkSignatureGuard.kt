/*
 * Fingerprints the installed app's signing certificate through the package manager. On Android P
 * and later it reads SigningInfo, and on earlier versions the deprecated signatures field. A
 * missing package info field, an empty signer list, a null encoding or any exception all collapse
 * to the same empty result.
 */
package com.dordeno.unitvpro

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

object ApkSignatureGuard {
    /**
     * Returns the hex SHA-256 of the first signing certificate, or an empty string if unavailable.
     * With multiple signers the APK-contents signers are used, otherwise the
     * signing-certificate history.
     */
    fun getInstalledApkSignatureSha256(context: Context): String {
        return try {
            val packageName = context.packageName
            // VERSION_CODES.P is API 28, the first level where GET_SIGNING_CERTIFICATES and
            // signingInfo exist.
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
                val signingInfo = pkgInfo.signingInfo ?: return ""
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners ?: emptyArray()
                } else {
                    signingInfo.signingCertificateHistory ?: emptyArray()
                }
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
            }

            val primary = signatures.firstOrNull() ?: return ""
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = primary.toByteArray() ?: return ""
            // Each byte becomes two lower-case hex digits, so a successful result is always 64
            // characters long.
            digest.digest(bytes).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }
}
