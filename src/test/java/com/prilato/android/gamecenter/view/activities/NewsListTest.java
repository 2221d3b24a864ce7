/*
 * Opens the news tab of Tabs against a FeedServer holding two articles, and then opens one of them
 * with its images. Article and image screens are started with startActivity outside the tab
 * groups, so `Screens.startNext` builds each one from the last started intent. The flipper's
 * counter text is checked before and after one step forward.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.RealTabs;
import com.prilato.android.gamecenter.model.FeedServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FeedServer();
        // Two articles, 8002 and 8001, each with a title and a body text that the news list shows.
        server.answers.put("GetNewsArticles", "<ArticlesResponse><Atls>"
                + "<Atl><Id>8002</Id><Ttl>Robo Rumble gets a date</Ttl><Ptd>2026-12-10T00:00:00</Ptd><TlImgU>http://127.0.0.1:1/a.png</TlImgU>"
                + "<Bdy><Cdt>Preorders open now.</Cdt></Bdy></Atl>"
                + "<Atl><Id>8001</Id><Ttl>A free island</Ttl><Ptd>2026-12-01T09:00:00</Ptd><TlImgU>http://127.0.0.1:1/b.png</TlImgU>"
                + "<Bdy><Cdt>A seventh island arrives.</Cdt></Bdy></Atl></Atls></ArticlesResponse>");
        // The article answer lists two images, which the flipper counts as "1 of 2".
        server.answers.put("GetNewsArticle", "<ArticleResponse><Tmpl><Srnsht><AtlU>http://127.0.0.1:1/news/8001/</AtlU></Srnsht></Tmpl>"
                + "<Atl><Id>8001</Id><Imgs><I>1/480.png</I><I>2/480.png</I></Imgs><Bdy><Cdt>The island.</Cdt></Bdy></Atl></ArticleResponse>");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void anArticleFromTheNewsTabOpensWithItsImages() throws Exception {
        RealTabs.lendSystemContext();
        Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
        // Tab 1 is the news tab that this test opens.
        tabs.SetCurrentTab(1);
        Screens.settle(20);
        View root = tabs.getWindow().getDecorView();
        List<String> news = Screens.texts(root);
        assertTrue(news.toString(), news.contains("Robo Rumble gets a date") && news.contains("A seventh island arrives."));

        Screens.click(root, "A free island");
        Activity article = Screens.startNext();
        WebView page = article.findViewById(R.id.webview);
        // The WebView address must name the NewsArticle page and article 8001.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("NewsArticle?")
                && shadowOf(page).getLastLoadedUrl().contains("articleId=8001"));

        // its screenshots open in the flipper, which counts them and moves on
        Screens.click(article.getWindow().getDecorView(), "Images");
        // The Images tap starts the flipper screen, which is then built here as well.
        View flipper = Screens.startNext().getWindow().getDecorView();
        assertTrue(Screens.texts(flipper).toString(), Screens.texts(flipper).contains("1 of 2"));
        Screens.click(flipper, ">");
        // One tap on ">" moves the counter from 1 to 2 of 2.
        assertTrue(Screens.texts(flipper).toString(), Screens.texts(flipper).contains("2 of 2"));
    }
}
