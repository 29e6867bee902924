/*
 * Checks that a bare Activity, with no content protection code of its own, still gets FLAG_SECURE
 * on its window. Non-editable TextViews lose text selection, including one added after layout,
 * while an EditText keeps it.
 */
package com.quarelio.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContentProtectionTest {
    @Test
    public void theApplicationSecuresEveryActivityWindow() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout root = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setTextIsSelectable(true);
        EditText field = new EditText(activity);
        field.setTextIsSelectable(true);
        root.addView(text);
        root.addView(field);
        activity.setContentView(root);
        // The checks run only after the activity reaches visible, once the window and views have
        // been attached.
        controller.start().resume().visible();

        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertFalse(text.isTextSelectable());
        assertTrue(field.isTextSelectable());
        TextView later = new TextView(activity);
        later.setTextIsSelectable(true);
        root.addView(later);
        // Dispatches a global layout by hand, so the view added later goes through the same pass
        // as the first ones.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(later.isTextSelectable());
    }
}
