/*
 * Shows a PermissionFragment for the microphone and storage permissions and checks two things:
 * that its list text puts both reasons, joined by a comma, inside the need_permissions string; and
 * that confirming closes the sheet and runs the listener, whose permission request the activity's
 * Robolectric shadow then reports with the same two permissions.
 */
package kr.pelvara.common.widget;

import static kr.pelvara.common.widget.Host.click;
import static kr.pelvara.common.widget.Host.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.util.Arrays;

import kotlin.Unit;
import kr.pelvara.common.R;
import kr.pelvara.common.permission.PermissionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sheet that says why permissions are needed; its confirm asks for them (as the attach panel does). */
@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {
    @Test
    public void saysWhyThenAsksOnConfirm() {
        RxAppCompatActivity host = Host.activity().get();
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};
        PermissionFragment sheet = new PermissionFragment();
        sheet.setPermissions(Arrays.asList(permissions));
        // The listener has to return Unit.INSTANCE because the setter takes a Kotlin function type
        // with a Unit result.
        sheet.setOnConfirmListener(() -> {
            ActivityCompat.requestPermissions(host, permissions, 0);
            return Unit.INSTANCE;
        });
        Host.show(host, sheet);

        // The expected reasons follow the order of the permissions array: the mic reason for
        // RECORD_AUDIO first, then the file reason for READ_EXTERNAL_STORAGE.
        String why = host.getString(R.string.need_permission_mic) + ", " + host.getString(R.string.need_permission_file);
        assertEquals(host.getString(R.string.need_permissions, why),
                ((TextView) view(sheet, R.id.textViewPermissionList)).getText().toString());

        click(sheet, R.id.buttonConfirm);
        // isAdded being false shows that confirm also dismissed the sheet, not only called the
        // listener.
        assertFalse(sheet.isAdded());
        assertArrayEquals(permissions, shadowOf(host).getLastRequestedPermission().requestedPermissions);
    }
}
