/*
 * Displays one news article from a list and lets the user step through neighbouring articles with
 * Previous and Next. showArticle is the single path for changing article: it checks bounds,
 * updates position and newsArticle, and loads the article page into the WebView. It also hides the
 * Images button and starts a LoadImagesTask for that article. The task shows the button only if
 * its article is still the one on screen, so a slow reply for an earlier article cannot affect the
 * current one.
 */
package com.prilato.android.gamecenter.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.Enums;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.NewsArticleParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.UserTask;
import com.prilato.android.gamecenter.model.entities.NewsArticle;

import java.util.ArrayList;

/**
 * One news article: its page from the content service in a WebView, its screenshots (GetNewsArticle)
 * in the image flipper, and Previous/Next through the list it was opened from. Extras:
 * "newsArticle", "position", "newsArticles", "platform".
 */
public class NewsArticleActivity extends BaseActivity {
	private ArrayList<NewsArticle> newsArticles;
	private NewsArticle newsArticle;
	private int position;
	private String platform;
	private WebView webview;
	private Button buttonImages;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.newsarticle);

		Bundle b = getIntent().getExtras();
		newsArticle = (NewsArticle) b.getParcelable("newsArticle");
		position = b.getInt("position");
		// Without a list, the single article becomes a one-item list at position 0, so Previous
		// and Next both end up disabled.
		newsArticles = b.getParcelableArrayList("newsArticles");
		if (newsArticles == null) {
			newsArticles = new ArrayList<NewsArticle>();
			newsArticles.add(newsArticle);
			position = 0;
		}
		platform = b.getString("platform");

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		buttonImages = (Button) findViewById(R.id.buttonImages);
		buttonImages.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(NewsArticleActivity.this, GameImageViewFlipper.class);
				intent.putExtra("newsArticle", newsArticle);
				// The button becomes visible only after LoadImagesTask has put a non-empty image
				// list on the current article, so index 0 exists whenever it can be clicked.
				intent.putExtra("url", newsArticle.getImageUrls().get(0));
				intent.putExtra("platform", platform);
				startActivity(intent);
			}
		});
		findViewById(R.id.Previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// showArticle ignores out-of-range positions, so pressing Previous or Next at
				// either end changes nothing.
				showArticle(position - 1);
			}
		});
		findViewById(R.id.Next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showArticle(position + 1);
			}
		});
		showArticle(position);
	}

	private void showArticle(int newPosition) {
		// With three articles, only positions 0 to 2 pass this check; 3 or -1 returns without any
		// change.
		if (newPosition < 0 || newPosition >= newsArticles.size())
			return;
		position = newPosition;
		newsArticle = newsArticles.get(position);
		findViewById(R.id.Previous).setEnabled(position > 0);
		findViewById(R.id.Next).setEnabled(position < newsArticles.size() - 1);
		// Hidden until the new article's images arrive, so the button never opens the previous
		// article's images.
		buttonImages.setVisibility(View.GONE);

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// Only high-density screens use the HD content base URL; every other density uses the
		// standard one.
		String baseUrl = metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ? BaseParserFactory.baseContentUrlHD : BaseParserFactory.baseContentUrl;
		webview.loadUrl(BaseParserFactory.GetUrl(baseUrl, BaseParserFactory.feedContentNewsArticle,
				FilterMaps.GetNewsArticleMap(Integer.toString(newsArticle.getArticleId()), Enums.FilterDetail.Full.name(), Enums.FilterMedia.Images.name())));
		new LoadImagesTask(newsArticle).execute();

		tracker.trackPageView(String.format(getString(R.string.platform_news_article_google), platform, Integer.toString(newsArticle.getArticleId())));
		FlurryAgent.onEvent(String.format(getString(R.string.platform_news_article_flurry), platform));
	}

	// the article's screenshots; the Images button shows when there are any
	private class LoadImagesTask extends UserTask<Void, Void, NewsArticle> {
		private final NewsArticle article;

		LoadImagesTask(NewsArticle article) {
			this.article = article;
		}

		@Override
		protected NewsArticle doInBackground(Void... params) {
			NewsArticleParser parser = (NewsArticleParser) BaseParserFactory.getParser(NewsArticleActivity.this, ParserType.NEWSARTICLE,
					FilterMaps.GetNewsArticleMap(Integer.toString(article.getArticleId()), Enums.FilterDetail.Full.name(), Enums.FilterMedia.Images.name()));
			return parser.parse();
		}

		@Override
		protected void onPostExecute(NewsArticle result) {
			// The identity check drops the result when the user has moved to another article since
			// the task started.
			if (result == null || result.getImageUrls() == null || result.getImageUrls().isEmpty() || article != newsArticle)
				return;
			newsArticle.setImageUrls(result.getImageUrls());
			buttonImages.setVisibility(View.VISIBLE);
		}
	}
}
