package com.prilato.android.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The main program's home screen against the stand-in server: the Games tab lists the catalog's
 * games, and a bottom tab opens its screen. Skipped while MainActivity is out of the build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class HomeScreenTest {

    private FragmentActivity home;

    @Before
    public void startHome() throws Exception {
        Class<? extends Activity> main = null;
        try {
            main = Class.forName("com.prilato.android.gamecenter.activity.MainActivity").asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            assumeNoException(e);
        }
        ProgramRunner.trustStandIn();
        home = (FragmentActivity) Robolectric.buildActivity(main).setup().get();
        ProgramRunner.settle(3000);
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private String screenTag() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container).getTag();
    }

    @Test
    public void gamesTabListsTheCatalogsGames() {
        assertEquals("2", screenTag());
        List<String> shown = texts(home.findViewById(R.id.container), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Starfall Legends"));
        assertTrue(shown.toString(), shown.contains("Tiny Knights"));
    }

    @Test
    public void moviesTabOpensTheMovieCatalog() throws Exception {
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.menu_movies);
        ProgramRunner.settle(3000);
        assertEquals("3", screenTag());
        List<String> shown = texts(home.findViewById(R.id.container), new ArrayList<>());
        assertTrue(shown.toString(), !shown.contains("Starfall Legends") && shown.size() > 2);
    }
}
