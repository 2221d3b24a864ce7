/*
 * Builds request URLs for a set of XML web-service endpoints and wraps each URL in the parser
 * object that matches the requested kind. Each URL comes from a format template with two %s slots.
 * The first slot takes a base URL and the second takes a query string that BuildParameters makes
 * from a Hashtable. The Context-taking methods read the default display's density and switch to
 * the HD base URL only at 240 dpi. Queue requests get their query string from SignatureUtility,
 * and the config URL is keyed by a device-type string. The base URLs and most templates are static
 * and non-final, so any reassignment changes every URL built afterwards.
 */
package com.prilato.android.gamecenter.model;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

public class BaseParserFactory {
	/**
	 * Base used by the Context-taking methods only when the display reports exactly 240 dpi.
	 */
	public static String baseUrlHD = "https://api.example/Service/XML/1.0/AndroidHD/";
	/**
	 * Default base for requests; the getParser overload without a Context uses it for every type.
	 */
	public static String baseUrl = "https://api.example/Service/XML/1.0/Android/";
	public static String secureBaseUrl = "https://api.example/Service/XML/1.0/Android/";
	public static String baseContentUrl = "http://api.example/Content/1.0/Android/";
	public static String baseContentUrlHD = "http://api.example/Content/1.0/AndroidHD/";
	
	/**
	 * Templates take the base URL in the first %s and the query string in the second, e.g. baseUrl
	 * with "gameId=5&" gives .../Android/GetGames?gameId=5&.
	 */
	private static String feedUrl = "%sGetGames?%s";
	private static String feedGameDetail = "%sGetGame?%s";
	private static String feedNews = "%sGetNewsArticles?%s";
	public static String feedNewsArticle = "%sGetNewsArticle?%s";
	private static String feedUnlockables = "%sGetCheatUnlockables?%s";
	private static String feedCheatStatistic = "%sGetCheatStatistic?%s";
	private static String feedCheatCodes = "%sGetCheatCodes?%s";
	private static String feedCheatAchievements = "%sGetCheatAchievements?%s";
	private static String feedCheatTips = "%sGetCheatTips?%s";
	public static String feedGameControls = "%sGameControls?%s";
	private static String feedGameDescription = "%sGetGameDescription?%s";
	private static String feedGameSpecification = "%sGetGameSpecification?%s";
	private static String feedReview = "%sGetReview?%s";
	private static String feedReviews = "%sGetReviews?%s";
	private static String feedGameRecs = "%sGetGameRecommendations?%s";

	
	/**
	 * Queue and profile endpoints, used here only by getQueueParser together with a signed
	 * parameter list.
	 */
	private static String signOn = "%sSignOn?%s";
	private static String getProfile = "%sGetProfile?%s";
	private static String getGameQueue = "%sGetGameQueue?%s";
	private static String addGameQueue = "%sAddGameQueue?%s";
	private static String removeGameQueue = "%sRemoveGameQueue?%s";
	private static String updateGameQueue = "%sUpdateGameQueue?%s";
	private static String moveToTopOfGameQueue = "%sMoveToTopGameQueue?%s";
	public static String feedContentNewsArticle = "%sNewsArticle?%s";
	
	/**
	 * The single %s takes the device type, e.g. "nexus" yields .../Static/android.nexus.xml.
	 */
	public static String baseAndroidConfig = "https://api.example/Static/android.%s.xml";
	
	/**
	 * Only hands the formatted URL to the ConfigsParser constructor; the document is read later,
	 * when its parse() runs.
	 */
	public static BaseParser getConfigsParser(String deviceType)
	{
		return new ConfigsParser(String.format(baseAndroidConfig, deviceType));
	}
	
	
	/**
	 * The parameter baseUrl shadows the static field of the same name, so the caller's value is
	 * used. The template gets that base first and the built query string second, so the argument
	 * order matters.
	 */
	public static String GetUrl(String baseUrl, String feedUrl, Hashtable<String, String> parameterList) {
		return String.format(feedUrl, baseUrl, BuildParameters(parameterList));
	}
	/**
	 * Joins the entries as key=value&, so the result always ends with '&' unless the table is
	 * empty, in which case it is "". Entry order follows the Hashtable's key enumeration, not
	 * insertion order, e.g. {gameId=5, pageSize=10} gives "gameId=5&pageSize=10&" or the reverse.
	 * A null table throws NullPointerException at keys().
	 */
	private static String BuildParameters(Hashtable<String, String> parameterList) {
		String strParameters = "";
		Enumeration<String> e = parameterList.keys();
		while (e.hasMoreElements()) {
			String s = e.nextElement();
			strParameters = strParameters + s + "=" + parameterList.get(s) + "&";
		}
		return strParameters;
	}
	/**
	 * Picks the parser class by type and always uses baseUrl. A type with no case leaves p null,
	 * so callers must check the result for null.
	 */
	public static BaseParser getParser(ParserType type,
			Hashtable<String, String> parameterList) {
		
		String strParameters = BuildParameters(parameterList);

		BaseParser p = null;

		switch (type) {
		case GAMECENTER:
			p = new GameCenterParser(String.format(feedUrl, baseUrl, strParameters));
			break;
		case GAMEDETAIL:
			p = new GameDetailParser(String.format(feedGameDetail, baseUrl, strParameters));
			break;
		case GAMECONTROLS:
			p = new GameControlsParser(String.format(feedGameControls, baseUrl,
					strParameters));
			break;
		case GAMEDESCRIPTION:
			p = new GameDescriptionParser(String.format(feedGameDescription,
					baseUrl, strParameters));
			break;
		case GAMESPECIFICATION:
			p = new GameSpecsParser(String.format(feedGameSpecification,
					baseUrl, strParameters));
			break;
		case GAMERECS:
			p = new GameRecommendationsParser(String.format(feedGameRecs, baseUrl, strParameters));
			break;
		case CHEATUNLOCKABLES:
			p = new GameCheatUnlockableParser(String.format(feedUnlockables, baseUrl, strParameters));
			break;
		case CHEATSTATISTIC:
			p = new GameCheatStatisticParser(String.format(feedCheatStatistic, baseUrl, strParameters));
			break;
		case CHEATCODES:
			p = new GameCheatCodeParser(String.format(feedCheatCodes, baseUrl, strParameters));
			break;
		case CHEATACHIEVEMENTS:
			p = new GameCheatAchievementParser(String.format(feedCheatAchievements, baseUrl, strParameters));
			break;
		case CHEATTIPS:
			p = new GameCheatTipParser(String.format(feedCheatTips, baseUrl, strParameters));
			break;
		case REVIEW:
			p = new GameReviewParser(String.format(feedReview, baseUrl, strParameters));
			break;
		case REVIEWS:
			p = new GameReviewsParser(String.format(feedReviews, baseUrl, strParameters));
			break;
		case NEWS:
			p = new NewsArticlesParser(String.format(feedNews, baseUrl, strParameters));
			break;
		case NEWSARTICLE:
			p = new NewsArticleParser(String.format(feedNewsArticle, baseUrl, strParameters));
			break;
		}
		return p;
	}
	
	/**
	 * Same type-to-parser mapping as the overload above, differing only in how the base URL is
	 * chosen. When an endpoint is added, both switches need the new case.
	 */
	public static BaseParser getParser(Context applicationContext, ParserType type,
			Hashtable<String, String> parameterList) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
		// Fills metrics from the default display, so applicationContext must be non-null and must
		// supply a WindowManager.
		wm.getDefaultDisplay().getMetrics(metrics);
		// Only 240 dpi picks baseUrlHD; 120, 160 and any other value, such as 320, keep baseUrl.
		String strBaseUrl = baseUrl;
		if(metrics.densityDpi == 120)
			strBaseUrl = baseUrl;
		else if(metrics.densityDpi == 160)
			strBaseUrl = baseUrl;
		else if(metrics.densityDpi == 240)
			strBaseUrl = baseUrlHD;
		String strParameters = BuildParameters(parameterList);

		BaseParser p = null;

		switch (type) {
		case GAMECENTER:
			p = new GameCenterParser(String.format(feedUrl, strBaseUrl, strParameters));
			break;
		case GAMEDETAIL:
			p = new GameDetailParser(String.format(feedGameDetail, strBaseUrl, strParameters));
			break;
		case GAMECONTROLS:
			p = new GameControlsParser(String.format(feedGameControls, strBaseUrl,
					strParameters));
			break;
		case GAMEDESCRIPTION:
			p = new GameDescriptionParser(String.format(feedGameDescription,
					strBaseUrl, strParameters));
			break;
		case GAMESPECIFICATION:
			p = new GameSpecsParser(String.format(feedGameSpecification,
					strBaseUrl, strParameters));
			break;
		case GAMERECS:
			p = new GameRecommendationsParser(String.format(feedGameRecs, strBaseUrl, strParameters));
			break;
		case CHEATUNLOCKABLES:
			p = new GameCheatUnlockableParser(String.format(feedUnlockables, strBaseUrl, strParameters));
			break;
		case CHEATSTATISTIC:
			p = new GameCheatStatisticParser(String.format(feedCheatStatistic, strBaseUrl, strParameters));
			break;
		case CHEATCODES:
			p = new GameCheatCodeParser(String.format(feedCheatCodes, strBaseUrl, strParameters));
			break;
		case CHEATACHIEVEMENTS:
			p = new GameCheatAchievementParser(String.format(feedCheatAchievements, strBaseUrl, strParameters));
			break;
		case CHEATTIPS:
			p = new GameCheatTipParser(String.format(feedCheatTips, strBaseUrl, strParameters));
			break;
		case REVIEW:
			p = new GameReviewParser(String.format(feedReview, strBaseUrl, strParameters));
			break;
		case REVIEWS:
			p = new GameReviewsParser(String.format(feedReviews, strBaseUrl, strParameters));
			break;
		case NEWS:
			p = new NewsArticlesParser(String.format(feedNews, strBaseUrl, strParameters));
			break;
		case NEWSARTICLE:
			p = new NewsArticleParser(String.format(feedNewsArticle, strBaseUrl, strParameters));
			break;
		}
		return p;
	}
	
	/**
	 * Each case builds a QueueSignOnParser and only the endpoint template differs. parameterList
	 * is a raw Hashtable passed to SignatureUtility.CreateHTTPParameterList, whose result becomes
	 * the query string.
	 */
	public static BaseParser getQueueParser(ParserType type, Context context, Hashtable parameterList) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		String strBaseUrl = baseUrl;
		if(metrics.densityDpi == 120)
			strBaseUrl = baseUrl;
		else if(metrics.densityDpi == 160)
			strBaseUrl = baseUrl;
		else if(metrics.densityDpi == 240)
			strBaseUrl = baseUrlHD;
		
		
		// When building the signed parameter list fails, a case falls through to the next one.
		switch(type) {
		// If signing throws here, the stack trace is printed and control drops into GETPROFILE,
		// which signs the same list again. A success there returns a parser for the profile
		// endpoint instead of the sign-on one.
		case SIGNON:
			try{
				return new QueueSignOnParser(String.format(signOn, strBaseUrl, SignatureUtility.CreateHTTPParameterList(context, parameterList)));
			}catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		case GETPROFILE:
			try{
				return new QueueSignOnParser(String.format(getProfile, strBaseUrl, SignatureUtility.CreateHTTPParameterList(context, parameterList)));
			}catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		case GETGAMEQUEUE:
			try{
				return new QueueSignOnParser(String.format(getGameQueue, strBaseUrl, SignatureUtility.CreateHTTPParameterList(context, parameterList)));
			}catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		case ADDGAMEQUEUE:
			try{
				return new QueueSignOnParser(String.format(addGameQueue, strBaseUrl, SignatureUtility.CreateHTTPParameterList(context, parameterList)));
			}catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		case REMOVEGAMEQUEUE:
			try{
				return new QueueSignOnParser(String.format(removeGameQueue, strBaseUrl, SignatureUtility.CreateHTTPParameterList(context, parameterList)));
			}catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		case UPDATEGAMEQUEUE:
			try{
				return new QueueSignOnParser(String.format(updateGameQueue, strBaseUrl, SignatureUtility.CreateHTTPParameterList(context, parameterList)));
			}catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		// Last case in the chain: a failure here reaches break, and the method returns null.
		case MOVETOTOPOFQUEUE:
			try{
				return new QueueSignOnParser(String.format(moveToTopOfGameQueue, strBaseUrl, SignatureUtility.CreateHTTPParameterList(context, parameterList)));
			}catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		// Any other type returns null without touching parameterList.
		default:
			return null;
		}
		
		return null;
	}
}
