/*
 * Tests ViewBinderKt.bindViews, which sets a holder's @BindView fields, both its own and inherited
 * ones, to the views with matching ids under a root. It also tests BundleKtKt.put. layout builds a
 * root holding a LinearLayout with id action_bar, which holds a Button with id search_button; no
 * view has the id title_template.
 */
package com.prilato.android.gamecenter.kext;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.prilato.android.gamecenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ViewBinderTest {

    static class Base {
        /**
         * Declared in a superclass, so the test shows that inherited fields are bound.
         */
        @BindView(layoutId = R.id.search_button) Button searchButton;
    }

    static class Holder extends Base {
        // no id given: taken from the field name, actionBar -> R.id.action_bar
        @BindView LinearLayout actionBar;
        /**
         * No view has this id, so the field stays null and no error is raised.
         */
        @BindView(layoutId = R.id.title_template) TextView missing;
        TextView notAnnotated;
        // like a Kotlin "val": a final field
        @BindView(layoutId = R.id.search_button) final Button again = null;
    }

    static class WrongType {
        @BindView(layoutId = R.id.search_button) TextView searchButton;
        /**
         * The action_bar view is a LinearLayout, which cannot go into a Button field.
         */
        @BindView(layoutId = R.id.action_bar) Button actionBar;
    }

    private LinearLayout layout(Context context) {
        LinearLayout root = new LinearLayout(context);
        LinearLayout inner = new LinearLayout(context);
        inner.setId(R.id.action_bar);
        Button ok = new Button(context);
        ok.setId(R.id.search_button);
        inner.addView(ok);
        root.addView(inner);
        return root;
    }

    @Test
    public void bindsAnnotatedFieldsByIdAndByFieldName() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = layout(context);
        Holder holder = new Holder();

        // bindViews returns the root it was given.
        assertSame(root, ViewBinderKt.bindViews(root, holder));

        assertSame(root.findViewById(R.id.search_button), holder.searchButton);
        assertSame(root.findViewById(R.id.action_bar), holder.actionBar);
        assertNull(holder.missing);
        assertNull(holder.notAnnotated);
        // Both fields naming search_button get the same Button, the final field included.
        assertSame(holder.searchButton, holder.again);
    }

    @Test
    public void viewOfAnotherTypeIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            ViewBinderKt.bindViews(layout(context), new WrongType());
            // Reached only when bindViews returns without throwing.
            fail("a LinearLayout was bound to a Button field");
        } catch (IllegalStateException expected) {
            // Button is a TextView, so only actionBar is refused
        }
    }

    @Test
    public void bundlePutStoresEachTypeUnderItsKey() {
        Bundle bundle = new Bundle();
        BundleKtKt.put(bundle, "s", "text");
        BundleKtKt.put(bundle, "i", 3);
        BundleKtKt.put(bundle, "l", 4L);
        BundleKtKt.put(bundle, "b", true);
        // A null value is stored, and getString reads it back as null.
        BundleKtKt.put(bundle, "n", null);
        assertEquals("text", bundle.getString("s"));
        assertEquals(3, bundle.getInt("i"));
        assertEquals(4L, bundle.getLong("l"));
        assertEquals(true, bundle.getBoolean("b"));
        assertNull(bundle.getString("n"));
    }
}
