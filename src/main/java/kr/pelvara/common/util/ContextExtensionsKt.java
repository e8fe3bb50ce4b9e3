package kr.pelvara.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import kr.pelvara.common.StringRes;
import kr.pelvara.common.payment.PaymentActivity;

public final class ContextExtensionsKt {
    public static final int getVersionCode(Context context) {
        try {
            // Returns the deprecated int versionCode of this app's package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The own package should always be found; 0 is returned if it is not.
            return 0;
        }
    }

    public static final String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty string, not null, is returned when the package lookup fails.
            return "";
        }
    }

    public static final void showToast(Context context, int messageRes, int duration) {
        Toast.makeText(context, messageRes, duration).show();
    }

    public static final void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    // Uses Toast.LENGTH_SHORT when the mask bit of the duration is set.
    public static void showToastWithDefaults(Context context, int messageRes, int duration, int mask, Object marker) {
        // For example mask 2 shows a short toast whatever duration was passed.
        showToast(context, messageRes, (mask & 2) != 0 ? Toast.LENGTH_SHORT : duration);
    }

    // Uses Toast.LENGTH_SHORT when the mask bit of the duration is set.
    public static void showToastWithDefaults(Context context, String message, int duration, int mask, Object marker) {
        // For example mask 2 shows a short toast whatever duration was passed.
        showToast(context, message, (mask & 2) != 0 ? Toast.LENGTH_SHORT : duration);
    }

    public static final int color(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static final boolean isAvailablePlayStore(Context context) {
        // Compares the returned status against 0 and treats only that value as available.
        return e.c.a.c.e.e_2.n().g(context) == 0;
    }

    public static final void startPaymentActivity(Context context) {
        // The activity class name comes from a string resource, so each build can name its own
        // payment screen.
        String paymentActivity = context.getString(StringRes.payment_activity);

        try {
            Class c = Class.forName(paymentActivity);
            context.startActivity(new Intent(context, c));
        } catch (ClassNotFoundException e) {
            // Falls back to the common PaymentActivity when the named class does not exist.
            context.startActivity(new Intent(context, PaymentActivity.class));
        }
    }
}
