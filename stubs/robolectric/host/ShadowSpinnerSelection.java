/*
 * Host fix (Robolectric is the app's host): Robolectric calls a spinner's OnItemSelectedListener
 * inside setSelection; a device calls it at the spinner's next layout, once the activity has
 * finished onCreate (BankMapActivity selects its sort spinner in onCreate and needs the rest of
 * onCreate done before its listener runs). This shadow leaves the call to the layout.
 */
package host;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAbsSpinner;

@Implements(AbsSpinner.class)
public class ShadowSpinnerSelection extends ShadowAbsSpinner {

    @Override
    @Filter(order = Filter.Order.AFTER)
    protected void setSelection(int position) {
    }
}
