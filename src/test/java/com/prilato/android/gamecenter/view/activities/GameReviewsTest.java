/*
 * Follows a review from the game page through the reviews list to a single review and checks what
 * each step asks the FeedServer for. One review element is shared by the game, list and
 * single-review answers, so all three screens agree on id 70011. The final check reads the HTML
 * data handed to the review page's WebView.
 */
package com.prilato.android.gamecenter.view.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.RealTabs;
import com.prilato.android.gamecenter.model.FeedServer;
import com.prilato.android.gamecenter.model.entities.Game;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameReviewsTest {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FeedServer();
        String review = "<Rvw><Id>70011</Id><Ttl>Beautiful and big</Ttl><By>isle_runner</By><Ptd>2024-04-02T10:00:00</Ptd><Rtn>5.0</Rtn>"
                + "<Bdy><Cdt>Hours of exploring. 100% worth it.</Cdt></Bdy></Rvw>";
        // The game answer holds the one review under Rct, which matches the "Recent Reviews (1)"
        // line tapped in the test.
        server.answers.put("GetGame", "<GameResponse><Gm><Id>11</Id><Ttl>Space Race</Ttl><Plt>X360</Plt><Rld>11/16/2010</Rld>"
                + "<Dsc>A racing game.</Dsc><NoVd>true</NoVd><Rvws><Rct>" + review + "</Rct></Rvws></Gm></GameResponse>");
        server.answers.put("GetReviews", "<ReviewsResponse><Rvws>" + review + "</Rvws></ReviewsResponse>");
        server.answers.put("GetReview", "<ReviewResponse>" + review + "</ReviewResponse>");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aReviewFromTheReviewsListShowsItsText() throws Exception {
        View root = Screens.tabsListingSpaceRace().getWindow().getDecorView();
        Screens.click(root, "Space Race");

        Screens.click(root, "Recent Reviews (1)");
        List<String> reviews = Screens.texts(root);
        // The 5.0 rating is looked for as the text "5".
        assertTrue(reviews.toString(), reviews.contains("Beautiful and big") && reviews.contains("5"));
        assertTrue(server.request("GetReviews").contains("filterCategory=Recent"));

        Screens.click(root, "Beautiful and big");
        // The "?" sets this call apart from GetReviews, whose name also starts with GetReview.
        assertTrue(server.request("GetReview?").contains("reviewId=70011"));
        WebView page = TabGroup1.tabGroup1.getCurrentActivity().findViewById(R.id.webview);
        String shown = shadowOf(page).getLastLoadData().data;
        // The page data is percent-escaped, so the review's "%" appears as "%25".
        assertTrue(shown, shown.contains("Hours of exploring. 100%25 worth it."));
    }
}
