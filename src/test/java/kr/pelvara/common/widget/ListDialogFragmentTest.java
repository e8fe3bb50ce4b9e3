/*
 * Builds a ListDialogFragment from two labels, a title, a null subtitle, a pick listener and a
 * label mapper, then shows it in a Host activity. It checks the picker's header and rows, and what
 * a tap reports.
 */
package kr.pelvara.common.widget;

import static kr.pelvara.common.widget.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kr.pelvara.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list picker the attach panel offers the two calls with: a tap reports the item and closes. */
@RunWith(RobolectricTestRunner.class)
public class ListDialogFragmentTest {
    /**
     * Holds the item and position the listener received, in that order.
     */
    private List<Object> picked;

    @Test
    public void aTapReportsTheItemAndItsPositionThenCloses() {
        RxAppCompatActivity host = Host.activity().get();
        ListDialogFragment<String> dialog = new ListDialogFragment<>(Arrays.asList("Face talk", "Voice talk"), "Call", null,
                (item, position) -> {
                    picked = Arrays.asList(item, position);
                    return Unit.INSTANCE;
                }, item -> item.toUpperCase());
        Host.show(host, dialog);
        assertEquals(View.VISIBLE, view(dialog, R.id.textViewListDialogTitle).getVisibility());
        assertEquals(View.GONE, view(dialog, R.id.textViewListDialogSubTitle).getVisibility());
        ListView list = view(dialog, R.id.listView);
        assertEquals("VOICE TALK", list.getAdapter().getItem(1));

        // A null view, position 1 and id 1 make this a tap on the second row.
        list.performItemClick(null, 1, 1);
        Host.idle();
        assertEquals(Arrays.asList("Voice talk", 1), picked);
        assertFalse(dialog.isAdded());
    }
}
