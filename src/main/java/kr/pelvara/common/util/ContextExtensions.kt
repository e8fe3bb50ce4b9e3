/*
 * Context helpers. The version code and name are read from the app's own package info and fall
 * back to 0 or an empty string when the package can't be found. Also provides toasts that default
 * to the short duration, a color lookup through ContextCompat, a Play services check, and a
 * payment screen launch.
 */
package kr.pelvara.common.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kr.pelvara.common.StringRes
import kr.pelvara.common.payment.PaymentActivity

val Context.versionCode: Int
    get() = try {
        packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        0
    }

val Context.versionName: String
    get() = try {
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        ""
    }

fun Context.showToast(messageRes: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, messageRes, duration).show()
}

fun Context.showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

fun Context.color(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun Context.isAvailablePlayStore(): Boolean =
    // Compares the returned status against SUCCESS (0) and treats only that value as available.
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

fun Context.startPaymentActivity() {
    // The resource holds a class name that is loaded by reflection; when no class by that name
    // exists, the common PaymentActivity opens instead.
    val paymentActivity = getString(StringRes.payment_activity)

    try {
        val c = Class.forName(paymentActivity)
        startActivity(Intent(this, c))
    } catch (e: ClassNotFoundException) {
        startActivity(Intent(this, PaymentActivity::class.java))
    }
}
