package com.prilato.android.gamecenter.api.other.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.prilato.android.gamecenter.Store;
import com.prilato.android.gamecenter.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lookups of the bundled startup settings (res/raw/startup), as UpdateManager loads them. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void lookupsFindPlatformsGenresAndBoxArt() {
        Startup startup = UpdateManager.INSTANCE.getSettings();
        assertEquals("Pillar 4", startup.getPlatform(1225).getName());
        assertEquals("ConsoleGame", startup.getPlatformProductType(1225));
        assertNull(startup.getPlatform(-1));
        // a genre is found under its alternate ids too
        assertEquals(startup.getGenre(10), startup.getGenre(110));
        // the narrowest template that is still wide enough, else the widest
        assertEquals(300, startup.findClosestImageWidth(200f));
        assertEquals(600, startup.findClosestImageWidth(700f));
        assertEquals("https://localhost:8443/media/boxart/7/300.png", startup.formatBoxArt(600, 7L));
        assertEquals("https://localhost:8443/media/boxart/7/600.png", startup.formatBoxArt(7L));
    }
}
