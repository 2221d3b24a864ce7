/*
 * Turns XML written to temporary files into model objects through the feed parsers, which take a
 * file URI where they would take a feed address. The tests check news articles marked by day,
 * cheat entries whose missing fields stay empty instead of taking the previous entry's value, and
 * a queue sign-on answer read into a profile with two game lists. FeedServer.game is used only to
 * build XML text; no server is started.
 */
package com.prilato.android.gamecenter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilato.android.gamecenter.model.entities.GameCheatCode;
import com.prilato.android.gamecenter.model.entities.GameCheatUnlockable;
import com.prilato.android.gamecenter.model.entities.GameQueueProfile;
import com.prilato.android.gamecenter.model.entities.NewsArticle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Runs under Robolectric so that Android framework classes are available to the code under test.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedParsersTest {

    /**
     * Writes the XML as UTF-8 to a fresh temporary file that is deleted when the JVM exits, and
     * returns its file: URI. Each call makes its own file, so parsers in one test never read each
     * other's input.
     */
    private static String feed(String xml) throws Exception {
        File file = File.createTempFile("feed", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }

    @Test
    public void newsFeedBecomesArticlesWithTheirDays() throws Exception {
        // The placeholders take the id, the title and the publish time; the image URL points at
        // port 1 on the loopback address.
        String atl = "<Atl><Id>%d</Id><Ttl>%s</Ttl><Ptd>%s</Ptd><TlImgU>http://127.0.0.1:1/t.jpg</TlImgU><Bdy><Cdt>Sum</Cdt></Bdy></Atl>";
        List<NewsArticle> articles = new NewsArticlesParser(feed("<ArticlesResponse><Atls>"
                + String.format(atl, 1, "One", "2010-11-16T10:00:00") + String.format(atl, 2, "Two", "2010-11-16T08:00:00")
                + String.format(atl, 3, "Three", "2010-11-15T09:00:00") + "</Atls></ArticlesResponse>")).parse();

        assertEquals(3, articles.size());
        // Two stays at index 1, matching its place in the feed.
        assertEquals("Two", articles.get(1).getTitle());
        // One and Two share the later day and Three sits alone on the earlier one, so the first
        // and third articles start a date and the second does not. The date is given in the long
        // weekday, month, day, year form.
        assertEquals("Tuesday, November 16, 2010", articles.get(0).getDate());
        assertTrue(articles.get(0).getIsFirstOfDate());
        assertFalse(articles.get(1).getIsFirstOfDate());
        assertTrue(articles.get(2).getIsFirstOfDate());
    }

    @Test
    public void anEntryWithoutAFieldDoesNotTakeThePreviousEntrysValue() throws Exception {
        List<GameCheatUnlockable> unlockables = new GameCheatUnlockableParser(feed("<CheatUnlockablesResponse><Unlks>"
                + "<Unlk><Ttl>Gold skin</Ttl><Dsc>Finish on hard</Dsc></Unlk><Unlk><Ttl>Moon level</Ttl></Unlk>"
                + "</Unlks></CheatUnlockablesResponse>")).parse();
        // The second unlockable has no Dsc element, so its description must come back empty rather
        // than holding the first entry's text.
        assertEquals("Moon level", unlockables.get(1).getTitle());
        assertEquals("", unlockables.get(1).getDescription());

        List<GameCheatCode> codes = new GameCheatCodeParser(feed("<CheatCodesResponse><ChtCds>"
                + "<ChtCd><Ttl>Lives</Ttl><CdEfs><CdEf><Cd>UUDD</Cd><Ef>99 lives</Ef></CdEf></CdEfs></ChtCd>"
                + "<ChtCd><Ttl>Debug menu</Ttl></ChtCd></ChtCds></CheatCodesResponse>")).parse();
        // The first code has one CdEf; the second has no CdEfs block, so its list must be empty
        // rather than reuse the first code's effect.
        assertEquals(1, codes.get(0).getCodeEffects().size());
        assertTrue(codes.get(1).getCodeEffects().isEmpty());

        List<NewsArticle> articles = new NewsArticlesParser(feed("<ArticlesResponse><Atls>"
                + "<Atl><Id>1</Id><Ttl>One</Ttl><TlImgU>http://127.0.0.1:1/t.jpg</TlImgU></Atl><Atl><Id>2</Id><Ttl>Two</Ttl></Atl>"
                + "</Atls></ArticlesResponse>")).parse();
        // Only the first article has a TlImgU, so the second one's image URL must be empty.
        assertEquals("", articles.get(1).getImageUrl());
    }

    @Test
    public void queueAnswerBecomesAProfile() throws Exception {
        GameQueueProfile profile = new QueueSignOnParser(feed("<QueueResponse><Scs>true</Scs><AthKy>a1</AthKy><SsnKy>s1</SsnKy>"
                + "<Sts>1</Sts><Vrs>7</Vrs><Err><Cd>-1</Cd></Err><LstGms>" + FeedServer.game(5, "Five", "PS3")
                + FeedServer.game(6, "Six", "DS") + "</LstGms><OutGms>" + FeedServer.game(9, "Nine", "Wii")
                + "</OutGms></QueueResponse>")).parse();

        assertTrue(profile.getSuccess());
        assertEquals("s1", profile.getSessioneKey());
        assertEquals(7, profile.getVersion());
        // Err/Cd is read as a signed integer, so -1 survives.
        assertEquals(-1, profile.getErrorCode());
        assertEquals("Six", profile.getListGames().get(1).getTitle());
        // OutGms is parsed into its own list, so product 9 is first there although LstGms came
        // before it.
        assertEquals(9, profile.getOutGames().get(0).getProductId());
        // Nothing normally listens on loopback port 1, so the connection fails; the parser is
        // expected to answer null rather than throw.
        assertNull("unreachable service", new QueueSignOnParser("http://127.0.0.1:1/feeds/GetGameQueue?").parse());
    }
}
