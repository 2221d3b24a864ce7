/*
 * Builds the request parameter maps for each kind of query. Each static method takes its arguments
 * as strings, creates a new Hashtable and stores each argument under the name() of the matching
 * Parameters constant, so every key equals an enum constant's identifier. No method checks,
 * converts or defaults a value, and calls share no state. Hashtable rejects null values with a
 * NullPointerException, so every argument passed to any of these methods must be non-null.
 */
package com.prilato.android.gamecenter.model;

import com.prilato.android.gamecenter.model.Enums.Parameters;

import java.util.Hashtable;

/**
 * Holds no fields and only static methods, so it is used without an instance.
 */
public class FilterMaps {
	
	
	/**
	 * Produces eight entries: two filters, three with-flags, two paging values and forGameIds.
	 * Example: a filterCategory argument of "1" is stored as key "filterCategory" with value "1",
	 * because name() returns the constant's declared identifier.
	 */
	public static Hashtable<String, String> GetGamesMap(String filterCategory, String filterPlatform, String withDetails
    		, String withStatistic, String withMedia, String pageSize, String pageNumber, String forGameIds){
    
        // Each call makes a new table, so a caller may change or keep the result without affecting
        // other calls.
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.filterCategory.name(), filterCategory);
        filterMap.put(Parameters.filterPlatform.name(), filterPlatform);
        
        filterMap.put(Parameters.withDetails.name(), withDetails);
        filterMap.put(Parameters.withStatistic.name(), withStatistic);
        filterMap.put(Parameters.withMedia.name(), withMedia);
        
        // Paging values go in as given; nothing here checks that pageSize or pageNumber is numeric
        // or positive.
        filterMap.put(Parameters.pageSize.name(), pageSize);
        filterMap.put(Parameters.pageNumber.name(), pageNumber);
        filterMap.put(Parameters.forGameIds.name(), forGameIds);
        
        return filterMap;
    }
    
    /**
     * Produces four entries: the game id and the reviews, details and media flags.
     */
    public static Hashtable<String, String> GetGameMap(String gameId, String withReviews, String withDetails
    		, String withMedia){    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        filterMap.put(Parameters.withReviews.name(), withReviews);
        filterMap.put(Parameters.withDetails.name(), withDetails);
        filterMap.put(Parameters.withMedia.name(), withMedia);
        
        return filterMap;
    }
    
    /**
     * Produces the same four entries as GetGameMap plus withStatistic, five in all.
     */
    public static Hashtable<String, String> GetGameRecommendationsMap(String gameId, String withReviews, String withDetails
    		, String withMedia, String withStatistic){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        filterMap.put(Parameters.withReviews.name(), withReviews);
        filterMap.put(Parameters.withDetails.name(), withDetails);
        filterMap.put(Parameters.withMedia.name(), withMedia);
        filterMap.put(Parameters.withStatistic.name(), withStatistic);
        
        return filterMap;
    }
    
    /**
     * Produces five entries: a platform filter, the details and media flags, and paging. There is
     * no category key, unlike GetGamesMap.
     */
    public static Hashtable<String, String> GetNewsArticlesMap(String filterPlatform, String withDetails, String withMedia, String pageSize, String pageNumber){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();        
        filterMap.put(Parameters.filterPlatform.name(), filterPlatform);
        
        filterMap.put(Parameters.withDetails.name(), withDetails);
        filterMap.put(Parameters.withMedia.name(), withMedia);
        
        filterMap.put(Parameters.pageSize.name(), pageSize);
        filterMap.put(Parameters.pageNumber.name(), pageNumber);
        
        return filterMap;
    }
    
    /**
     * Produces three entries: the article id and the details and media flags.
     */
    public static Hashtable<String, String> GetNewsArticleMap(String articleId, String withDetails, String withMedia){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.articleId.name(), articleId);        
        filterMap.put(Parameters.withDetails.name(), withDetails);
        filterMap.put(Parameters.withMedia.name(), withMedia);
        
        return filterMap;
    }
    
    /**
     * GetCheatUnlockablesMap, GetCheatAchievementsMap, GetCheatCodesMap, GetCheatStatisticMap,
     * GetCheatTipsMap, GetGameControlsMap, GetGameDescriptionMap and GetGameSpecificationMap all
     * build the same one-entry map keyed by gameId. Only the method name differs.
     */
    public static Hashtable<String, String> GetCheatUnlockablesMap(String gameId){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        return filterMap;
    }
    
    public static Hashtable<String, String> GetCheatAchievementsMap(String gameId){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        return filterMap;
    }
    
    public static Hashtable<String, String> GetCheatCodesMap(String gameId){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        return filterMap;
    }
    
    public static Hashtable<String, String> GetCheatStatisticMap(String gameId){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        return filterMap;
    
    }
    
    public static Hashtable<String, String> GetCheatTipsMap(String gameId){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        return filterMap;
    }
    
    public static Hashtable<String, String> GetGameControlsMap(String gameId){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        return filterMap;
    }
    
    public static Hashtable<String, String> GetGameDescriptionMap(String gameId){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        return filterMap;
    }

    /**
     * Keyed by securityPassport rather than gameId. The value is passed through unchanged, like
     * every other argument here.
     */
    public static Hashtable<String, String> GetGameQueueMap(String securityPassport, String withDetails, String withStatistic, String withMedia){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.securityPassport.name(), securityPassport);
        
        filterMap.put(Parameters.withDetails.name(), withDetails);
        filterMap.put(Parameters.withStatistic.name(), withStatistic);
        filterMap.put(Parameters.withMedia.name(), withMedia);
        
        return filterMap;
    }
    
    public static Hashtable<String, String> GetGameSpecificationMap(String gameId){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        return filterMap;
    }
    
    
    /**
     * Produces a one-entry map keyed by reviewId.
     */
    public static Hashtable<String, String> GetReviewMap(String reviewId){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.reviewId.name(), reviewId);
        
        return filterMap;
    }
    
    /**
     * GetReviewsMap and GetVideosMap build the same four keys: gameId, filterCategory, pageSize
     * and pageNumber.
     */
    public static Hashtable<String, String> GetReviewsMap(String gameId, String filterCategory, String pageSize, String pageNumber){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        filterMap.put(Parameters.gameId.name(), gameId);
        
        filterMap.put(Parameters.filterCategory.name(), filterCategory);
        
        filterMap.put(Parameters.pageSize.name(), pageSize);
        filterMap.put(Parameters.pageNumber.name(), pageNumber);
        
        return filterMap;
    }
    
    /**
     * Produces only two entries, filterContent and withDetails, with no id or paging keys.
     */
    public static Hashtable<String, String> GetShapshotMap(String filterContent, String withDetails){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();        
        
        filterMap.put(Parameters.filterContent.name(), filterContent);
        filterMap.put(Parameters.withDetails.name(), withDetails);
        
        return filterMap;
    }
    
    /**
     * Produces the same key set as GetReviewsMap, so the two maps can be told apart only by what
     * the caller does with them.
     */
    public static Hashtable<String, String> GetVideosMap(String gameId, String filterCategory, String pageSize, String pageNumber){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        
        filterMap.put(Parameters.gameId.name(), gameId);
        filterMap.put(Parameters.filterCategory.name(), filterCategory);
        
        filterMap.put(Parameters.pageSize.name(), pageSize);
        filterMap.put(Parameters.pageNumber.name(), pageNumber);
        
        return filterMap;
    }
    
    /**
     * The arguments take pageNumber before pageSize, the reverse of GetReviewsMap. Keys come from
     * the Parameters constants, not from argument position, so swapping the two at a call site
     * would silently swap their values.
     */
    public static Hashtable<String, String> GetSearchGamesMap(String filterCategory, String withDetails, String withMedia, String withStatistic, String keyword, String pageNumber, String pageSize){
    
        Hashtable<String, String> filterMap = new Hashtable<String, String>();
        
        filterMap.put(Parameters.filterCategory.name(), filterCategory);
        
        filterMap.put(Parameters.withDetails.name(), withDetails);
        filterMap.put(Parameters.withMedia.name(), withMedia);
        
        filterMap.put(Parameters.withStatistic.name(), withStatistic);
        
        filterMap.put(Parameters.keyword.name(), keyword);
        filterMap.put(Parameters.pageNumber.name(), pageNumber);
        filterMap.put(Parameters.pageSize.name(), pageSize);
        
        return filterMap;
    }

}
