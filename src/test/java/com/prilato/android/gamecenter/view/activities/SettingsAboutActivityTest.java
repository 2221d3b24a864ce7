/*
 * Checks that the about screen shows the app name and version. It walks the content view's tree
 * and gathers each TextView's text, then pins the layout's resource number.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilato.android.gamecenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutActivityTest {

    @Test
    public void aboutScreenShowsItsTexts() {
        SettingsAboutActivity activity = Robolectric.setupActivity(SettingsAboutActivity.class);
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), texts);
        assertTrue(texts.toString(), texts.contains("GameCenter"));
        // contains() needs an exact match, so "Version 8.10" must be the whole text of one view.
        assertTrue(texts.toString(), texts.contains("Version 8.10"));
        // the layout keeps the number that the older part's R.java gives it
        assertEquals(0x7f030047, R.layout.settingsabout);
    }

    /**
     * Visits depth first, a parent before its children, so texts come in layout order; subclasses
     * of TextView such as buttons are collected too.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
