/*
 * Starts AboutActivity under Robolectric and checks in one pass that the version text reads "1.0",
 * that the licenses button opens a dialog listing three libraries by name, and that the Up item
 * finishes the activity.
 */
package com.lanrovan.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The About screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionListsTheLicensesAndUpCloses() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        activity.findViewById(R.id.button_licenses).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The text is the first child of the frame with id custom, where AlertDialog places a view
        // set on it; a different dialog layout breaks these casts.
        String licenses = ((TextView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).getText().toString();
        assertTrue(licenses.contains("Android Support Library"));
        assertTrue(licenses.contains("MaterialDrawer"));
        assertTrue(licenses.contains("Apache Commons IO"));
        // android.R.id.home is the id of the Up arrow's menu item, so this stands in for tapping
        // it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
