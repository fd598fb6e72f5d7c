/*
 * Builds an edit dialog through EngineFactory on a real Robolectric activity, seeds it with
 * "Lamp", then watches the confirm button's enabled state as the edit text changes and clicks it
 * once new text is typed. The callback reads the edit view at click time, so it records the text
 * current when confirm is pressed.
 */
package com.garrevan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.util.EngineFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The edit dialog made by EngineFactory: typed text reaches the confirm callback; empty or unchanged text can't be confirmed. */
@RunWith(RobolectricTestRunner.class)
public class EditDialogTest {

    @Test
    public void typedTextReachesCallbackAndEmptyTextIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CommonDialog.EditDialog dialog = (CommonDialog.EditDialog) EngineFactory.createEngine(activity, EngineFactory.TYPE_EDIT_INPUT);
        final StringBuilder confirmed = new StringBuilder();
        // The seeded text is the baseline: typing it back later counts as unchanged and must leave
        // confirm disabled.
        dialog.setContent("Lamp");
        // The null label is cast to String to pick that overload of setConfirmButton.
        dialog.setConfirmButton((String) null, new CommonDialog.ClickCallback() {
            @Override
            public void onAction() {
                confirmed.append(dialog.getEditView().getText());
            }
        });
        dialog.show();
        TextView confirm = (TextView) dialog.getDialog().findViewById(R.id.confirm);

        dialog.getEditView().setText("");
        assertFalse(confirm.isEnabled());
        dialog.getEditView().setText("Lamp");
        assertFalse(confirm.isEnabled());

        dialog.getEditView().setText("Desk lamp");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertEquals("Desk lamp", confirmed.toString());
        assertFalse(dialog.isShowing());
    }
}
