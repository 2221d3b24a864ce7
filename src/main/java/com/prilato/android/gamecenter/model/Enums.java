package com.prilato.android.gamecenter.model;

/**
 * Groups the app's enumerated values as nested enums: device types, parser kinds, filter and
 * category choices for games, videos, news, images and cheats, review kinds, result formats, and
 * the names of request and analytics parameters. None of them declares fields or methods, so each
 * constant carries only its name and ordinal. Where code uses name() or valueOf(), the constant's
 * spelling is the text itself, so renaming or reordering a constant can change that text or any
 * value based on ordinals.
 */
public class Enums { public enum DeviceType {
        nexus,
        motodroid,
        g1;
    }

    public enum ParserType {
        GAMECENTER, GAMEDETAIL, GAMECONTROLS, GAMEDESCRIPTION, GAMESPECIFICATION, UNLOCKABLES, CHEATSTATISTIC,
        CHEATCODES,CHEATACHIEVEMENTS,CHEATTIPS,REVIEW,REVIEWS,NEWS,NEWSARTICLE,VIDEOS, SEARCHGAMES
    }

    public enum FilterVideoCategory {
    	None, Recent, MostViewed, Search, All
    }
    
    public enum FilterVideoSource {
    	None, Iva, ShackNews
    }
    
    public enum FilterCategory {
        None, MostPopular, NewReleases, ComingSoon, Search, All;
    }
    
    public enum FilterPlatform {
    	All,PS2, DS, PSP, X360, PS3,  Wii;
    }
    
    public enum FilterStatistic {
    	None, Ratings, WantToPlay;
    }
    
    public enum FilterImageSource {
    	None, Ign;
    }
    
    public enum ReviewType {
    	MOSTHELPFUL,RECENT,CRITIC;
    }
    
    public enum FilterCheatCategory {
    	CheatCodes,Unlockables,Achievements,Tips
    }
    
    public enum FilterNewsPlatform {
    	All,
    	None,
    	PS2,
    	DS,
    	PSP,
    	X360,
    	PS3,
    	Wii,
    	PC
    }
    
    public enum FilterSocialNetwork {
        None,
        Facebook,
        Twitter
    }



    public enum FilterDetail {
        None, List, Full, Search;
    }
    
    public enum FilterMedia {
        None, Images, Videos;
    }

    public enum FilterContent {
        Images, Companies, Genres, EsrbRatings, Platforms, Games, Categories, Links;
    }

	public enum ResultFormat {
		Json, Xml;
	}
	
	public enum ReviewCategory {
        None, True, False, MostHelpful, Recent, Critic;
    }
    
    public enum Parameters {
        filterCategory, filterPlatform, withDetails, withStatistic, gameId, withReviews,
        withMedia, pageNumber, pageSize,articleId, securityPassport, forGameIds, reviewId,
        filterContent, keyword;
    }

    public enum AnalyticsParameters {
    	platformName, gameId, reviewCategoryType, objectType, marketingPageTag;
    }
}
