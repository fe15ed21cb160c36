/*
 * Starts the main activity with no notebooks stored and checks that the empty view, the sample
 * notebook button and the action button are all visible.
 */
package com.dorroza.sync_android;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorroza.sync_android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheEmptyNotebookList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during setup, so views whose visibility is set
        // by posted work are in their final state before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sample_notebook_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_button).getVisibility());
    }
}
