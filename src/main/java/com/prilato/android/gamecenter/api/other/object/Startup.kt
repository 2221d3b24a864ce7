/*
 * Holds one startup configuration: game and movie catalogs of platforms, genres and categories,
 * account and ship statuses, validation pattern strings, box-art image templates, an app-review
 * switch and per-version "what's new" notes. The id lookups are lazy maps built from the catalog
 * lists on first use. After that first use they no longer follow changes to those lists. Image
 * helpers sort the templates by width, largest first, and pick a width or a URL from that order.
 */
package com.prilato.android.gamecenter.api.other.`object`

import com.prilato.android.gamecenter.api.retail.`object`.Category
import com.prilato.android.gamecenter.api.retail.`object`.Genre
import com.prilato.android.gamecenter.api.retail.`object`.Platform
import com.prilato.android.gamecenter.api.retail.`object`.SpecGroup

class Startup {
    val timestamp: Long = 0L

    val accountStatuses = mutableListOf<AccountStatus>()
    val shipStatuses = mutableListOf<ShipStatus>()
    val games = PlatformSpec()
    val movies = PlatformSpec()
    val validationPatterns = Validators()

    /**
     * True unless the mobile Android setting disables the prompt; that setting starts out false,
     * so the prompt starts out enabled.
     */
    val isAppReviewPromptEnabled: Boolean
        get() = !mobile.android.disableAppReviewPrompt

    private val platformFilters = mutableListOf<SpecGroup>()
    private val boxArtTemplates = mutableListOf<ImageTemplate>()
    private val mobile = MobileGroup()
    private val whatsNew = mutableListOf<VersionInfo>()

    // Maps each genre under its own id and under each of its alternate ids.
    private val genreMap: Map<Int, Genre> by lazy {
        val result = HashMap<Int, Genre>()

        // Movie genres come after game genres, so a movie genre wins when an id or alternate id
        // appears in both.
        for (genre in games.genres + movies.genres) {
            result[genre.id] = genre
            genre.altIds?.forEach { result[it] = genre }
        }

        result
    }

    /**
     * Tags each genre id and alternate id with "ConsoleGame" or "Movie", the same strings
     * getGenres accepts; the movie loop runs last and wins on shared ids.
     */
    private val genreTypeMap: Map<Int, String> by lazy {
        val result = HashMap<Int, String>()

        for (genre in games.genres) {
            result[genre.id] = "ConsoleGame"
            genre.altIds?.forEach { result[it] = "ConsoleGame" }
        }
        for (genre in movies.genres) {
            result[genre.id] = "Movie"
            genre.altIds?.forEach { result[it] = "Movie" }
        }

        result
    }

    /**
     * Groups spec groups by platform id, keeping their list order within each platform.
     */
    private val specPlatformMap: Map<Int, List<SpecGroup>> by lazy {
        val result = HashMap<Int, ArrayList<SpecGroup>>()

        platformFilters.forEach { group ->
            val key = group.platformId
            result.getOrPut(key) { arrayListOf() }.add(group)
        }

        result
    }

    /**
     * associateBy keeps the last spec group when two share an id.
     */
    private val specMap: Map<Int, SpecGroup> by lazy { platformFilters.associateBy { it.id } }

    /**
     * Filled in the same order as genreMap, so a movie category replaces a game category with the
     * same id; categoryTypeMap and platformMap do the same.
     */
    private val categoryMap: Map<Int, Category> by lazy {
        val result = HashMap<Int, Category>()

        for (category in games.categories) result[category.id] = category
        for (category in movies.categories) result[category.id] = category

        result
    }

    private val categoryTypeMap: Map<Int, String> by lazy {
        val result = HashMap<Int, String>()

        for (category in games.categories) result[category.id] = "ConsoleGame"
        for (category in movies.categories) result[category.id] = "Movie"

        result
    }

    private val platformMap: Map<Int, Platform> by lazy {
        val result = HashMap<Int, Platform>()

        for (platform in games.platforms) result[platform.id] = platform
        for (platform in movies.platforms) result[platform.id] = platform

        result
    }

    private val platformTypeMap: Map<Int, String> by lazy {
        val result = HashMap<Int, String>()

        for (platform in games.platforms) result[platform.id] = "ConsoleGame"
        for (platform in movies.platforms) result[platform.id] = "Movie"

        result
    }

    /**
     * Largest width first; findClosestImageWidth and both formatBoxArt overloads depend on this
     * order.
     */
    private val presortedImageTemplates: List<ImageTemplate> by lazy {
        boxArtTemplates.sortedByDescending { it.width }
    }

    /**
     * Returns the smallest template width still at least neededWidth, or the largest width when
     * none is that big, or 0 when there are no templates; with widths 600, 300 and 150, a need of
     * 200 gives 300, 700 gives 600 and 100 gives 150.
     */
    fun findClosestImageWidth(neededWidth: Float): Int =
        when {
            presortedImageTemplates.isEmpty() -> 0
            else -> {
                var closestWidth = presortedImageTemplates[0].width
                // takeWhile stops at the first width below neededWidth, so the last width kept is
                // the smallest one that is still big enough.
                for (width in IntRange(1, presortedImageTemplates.size - 1)
                        .map { presortedImageTemplates[it].width }
                        .takeWhile { it >= neededWidth }) {
                    closestWidth = width
                }
                closestWidth
            }
        }

    /**
     * Uses the widest box-art template.
     */
    fun formatBoxArt(productId: Long): String? =
        presortedImageTemplates
            .firstOrNull { it.isBoxArt() }
            ?.formatUrl(productId)

    /**
     * Picks the widest box-art template strictly narrower than width; with 600 and 300, a width of
     * 400 gives 300, and a width of 300 gives null.
     */
    fun formatBoxArt(width: Int, productId: Long): String? =
        presortedImageTemplates
            .firstOrNull { it.isBoxArt() && it.width < width }
            ?.formatUrl(productId)

    /**
     * Any product type other than the two known strings gets an empty list; getGenres and
     * getPlatforms behave the same way.
     */
    fun getCategories(productType: String): List<Category> =
        when (productType) {
            "ConsoleGame" -> games.categories
            "Movie" -> movies.categories
            else -> emptyList()
        }

    fun getCategory(id: Int): Category? = categoryMap[id]

    fun getGenre(id: Int): Genre? = genreMap[id]

    fun getGenreProductType(id: Int): String? = genreTypeMap[id]

    fun getGenres(productType: String): List<Genre> =
        when (productType) {
            "ConsoleGame" -> games.genres
            "Movie" -> movies.genres
            else -> emptyList()
        }

    fun getPlatform(id: Int): Platform? = platformMap[id]

    fun getPlatformProductType(id: Int): String? = platformTypeMap[id]

    fun getPlatforms(productType: String): List<Platform> =
        when (productType) {
            "ConsoleGame" -> games.platforms
            "Movie" -> movies.platforms
            else -> emptyList()
        }

    fun getSpecGroup(id: Int): SpecGroup? = specMap[id]

    fun getSpecGroupsByPlatform(platformId: Int): List<SpecGroup> =
        specPlatformMap[platformId] ?: emptyList()

    /**
     * The "what's new" notes for an app version (its version code), or null when there are none.
     */
    fun findVersionInfo(version: Int): VersionInfo? = whatsNew.firstOrNull { it.version == version }


    class PlatformSpec {
        val platforms = mutableListOf<Platform>()
        val genres = mutableListOf<Genre>()
        val categories = mutableListOf<Category>()

        var ageGate: Int = 0
            private set
        var matureStart: Int = 0
            private set
    }

    class AccountStatus {
        var id: Int = 0
            private set
        var title: String? = null
            private set
        var description: String? = null
            private set

        val code: String = ""
    }

    class ShipStatus {
        var id: Int = 0
            private set

        val code: String = ""
        val title: String = ""
    }

    class Validators {
        val emailAddress: String = ""
        val password: String = ""
        val username: String = ""

        val firstName: String = ""
        val lastName: String = ""
        val street: String = ""
        val aptUnit: String = ""
        val city: String = ""
        val state: String = ""
        val postalCode: String = ""
        val country: String = ""
        val phoneNumber: String = ""

        val couponCode: String = ""
    }

    class VersionInfo {
        val version: Int = 0
        val items: List<String>? = null
    }

    private class ImageTemplate {
        val size: String = ""
        val url: String = ""

        /**
         * For a size like "AxB" the width is the number after 'x'; for "wN" it is the number after
         * 'w'; otherwise 0. toInt throws when that text is not a number.
         */
        val width: Int by lazy {
            when {
                size.contains('x') -> size.substringAfter('x').toInt()
                size.contains('w') -> size.substringAfter('w').toInt()
                else -> 0
            }
        }

        /**
         * Replaces each literal "{0}" in the URL with the product id.
         */
        fun formatUrl(productId: Long) = url.replace("{0}", productId.toString(), false)

        /**
         * The check is case-sensitive, so only a lowercase 'w' marks a box-art template.
         */
        fun isBoxArt() = size.contains('w', false)

        override fun toString() = url
    }

    private class MobileGroup {
        val android = MobileSetting()
    }

    private class MobileSetting {
        var disableAppReviewPrompt: Boolean = false
            private set
    }
}
