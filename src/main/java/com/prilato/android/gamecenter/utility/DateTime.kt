/*
 * Wraps a java.util.Calendar in a date-time value that can cross Android Parcels and convert to
 * and from JSON strings through Gson. Arithmetic clones the wrapped calendar and returns a new
 * instance, and no method here changes an existing instance's calendar. Text output goes through
 * shared SimpleDateFormat instances, either fixed UTC formats or a small LRU cache keyed by
 * pattern, and each use locks that instance. Parsing without a pattern matches the string against
 * a regex table, picks the paired formatter, normalizes the fraction and offset, then parses.
 */
package com.prilato.android.gamecenter.utility

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import androidx.collection.LruCache

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.HOUR
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.MONTH
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.math.min

class DateTime : Parcelable {

    /**
     * Every caller of the private constructor passes a fresh or cloned calendar, so no two
     * instances share one.
     */
    private val cal: Calendar

    /**
     * Only the millisecond instant travels through a Parcel; the restored calendar takes the
     * receiving side's default zone and settings.
     */
    private constructor(parcel: Parcel) : this(Calendar.getInstance().apply { timeInMillis = parcel.readLong() })

    private constructor(cal: Calendar) {
        this.cal = cal
    }

    /**
     * Month is 1-based here and converted to Calendar's 0-based field, e.g. month 3 sets MONTH to
     * 2 (March). Fields are set in the default time zone and milliseconds are cleared, so equal
     * arguments give equal millis.
     */
    constructor(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0) : this(Calendar.getInstance().apply {
        set(YEAR, year)
        set(MONTH, month - 1)
        set(DAY_OF_MONTH, day)
        set(HOUR_OF_DAY, hour)
        set(MINUTE, minute)
        set(SECOND, second)
        set(MILLISECOND, 0)
    })

    constructor(millis: Long = System.currentTimeMillis()) : this(Calendar.getInstance().apply { timeInMillis = millis })

    override fun equals(other: Any?): Boolean {
        // Delegates to Calendar.equals, which also compares settings such as the time zone, so two
        // values with equal millis can still be unequal; hashCode follows the same Calendar.
        return this.cal == (other as? DateTime)?.cal
    }

    val dayOfMonth: Int
        get() = cal.get(DAY_OF_MONTH)

    override fun hashCode(): Int {
        return cal.hashCode()
    }

    val millis: Long
        get() = cal.timeInMillis

    val monthOfYear: Int
        get() = cal.get(MONTH) + 1

    val year: Int
        get() = cal.get(YEAR)

    fun isAfter(millis: Long): Boolean {
        return cal.timeInMillis > millis
    }

    fun isAfter(other: DateTime): Boolean {
        return isAfter(other.cal.timeInMillis)
    }

    fun isBefore(millis: Long): Boolean {
        return cal.timeInMillis < millis
    }

    fun isBefore(other: DateTime): Boolean {
        return isBefore(other.cal.timeInMillis)
    }

    /**
     * Adds calendar days in the wrapped calendar's zone, keeping the wall-clock time, so across a
     * daylight-saving change this can differ from adding 24 hours.
     */
    infix fun plusDays(days: Int): DateTime {
        val cal2 = toCalendar()
        cal2.add(DAY_OF_MONTH, days)
        return DateTime(cal2)
    }

    infix fun plusHours(hours: Int): DateTime {
        val cal2 = toCalendar()
        cal2.add(HOUR, hours)
        return DateTime(cal2)
    }

    /**
     * Calendar.add pins the day, so adding one year to February 29 gives February 28.
     */
    infix fun plusYears(years: Int): DateTime {
        val cal2 = toCalendar()
        cal2.add(YEAR, years)
        return DateTime(cal2)
    }

    override fun toString(): String {
        // Writes UTC with second precision and a literal Z, so milliseconds are dropped;
        // GsonAdapter writes this same text.
        return toString(DATEFORMAT_RFC_3339)
    }

    fun toString(format: String): String {
        return toString(getDateFormat(format))
    }

    fun toString(fmt: DateFormat): String {
        // SimpleDateFormat is not thread-safe and these instances are shared through statics and
        // the cache, so each format call locks the formatter itself.
        return synchronized(fmt) { fmt.format(cal.time) }
    }

    private fun toCalendar(): Calendar {
        return cal.clone() as Calendar
    }

    /**
     * Rebuilds from year, month and day only, giving local midnight with zero milliseconds.
     */
    fun truncate(): DateTime {
        return DateTime(cal.get(YEAR), cal.get(MONTH) + 1, cal.get(DAY_OF_MONTH))
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(cal.timeInMillis)
    }

    class GsonAdapter : JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
        /**
         * Any failure, including the IllegalArgumentException for an unrecognized format, is
         * rethrown as JsonParseException carrying the offending element.
         */
        @Throws(JsonParseException::class)
        override fun deserialize(jsonElement: JsonElement, typeOF: Type, context: JsonDeserializationContext): DateTime {
            try {
                return parse(jsonElement.asString)
            } catch (ex: Exception) {
                throw JsonParseException("Error deserializing $jsonElement", ex)
            }
        }

        override fun serialize(src: DateTime, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            return JsonPrimitive(src.toString())
        }
    }

    companion object {

        private val LOG_TAG = DateTime::class.java.simpleName

        /**
         * Read only once, when formatterCache is created; later changes do not resize the cache.
         */
        private var FORMATTER_CACHE_SIZE = 10

        /**
         * Holds up to 10 patterns; requesting an 11th evicts the least recently used formatter.
         */
        private val formatterCache: LruCache<String, SimpleDateFormat> = LruCache(FORMATTER_CACHE_SIZE)

        /**
         * Both fixed formats pin UTC, and the Z they write or read is quoted literal text.
         */
        private val DATEFORMAT_RFC_3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        private val DATEFORMAT_SUBS = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

        /**
         * Index-paired with FMT_FORMATTERS; tryParse takes the first match, so this order decides
         * which formatter handles a string that more than one pattern accepts.
         */
        private val FMT_PATTERNS = arrayOf(
                Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z$"), // RFC3339 utc (no tz)
                Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{1,7}[\\-\\+]?\\d{2}:?\\d{2}$"), // sub-seconds with tz
                Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[\\-\\+]?\\d{2}:?\\d{2}$"), // no fraction but with tz
                Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,7})?$"), // no tz
                Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{1,7}Z$") // sub-seconds (utc)
        )

        // matching FMT_PATTERNS entries
        private val FMT_FORMATTERS = arrayOf<DateFormat>(
                DATEFORMAT_RFC_3339,
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()),
                DATEFORMAT_SUBS
        )

        @JvmField
        val CREATOR: Parcelable.Creator<DateTime> = object : Parcelable.Creator<DateTime> {
            override fun createFromParcel(source: Parcel): DateTime {
                return DateTime(source)
            }

            override fun newArray(size: Int): Array<DateTime?> {
                return arrayOfNulls(size)
            }
        }

        private fun getDateFormat(format: String?): DateFormat {
            if (format == null) {
                throw NullPointerException("format can't be null")
            }
            // The lock makes the get-then-put pair atomic, so two threads asking for the same new
            // pattern do not both create and insert formatters.
            synchronized(formatterCache) {
                var df: SimpleDateFormat? = formatterCache.get(format)
                if (df == null) {
                    df = SimpleDateFormat(format, Locale.getDefault())
                    formatterCache.put(format, df)
                }
                return df
            }
        }

        fun now(): DateTime {
            return DateTime(Calendar.getInstance())
        }

        fun parse(value: String): DateTime {
            return tryParse(value) ?: throw IllegalArgumentException("'$value' is in unrecognized format")
        }

        /**
         * The parsed Date sets only the instant; the returned calendar uses the default zone
         * whatever zone the formatter read. ParseException becomes RuntimeException, which
         * tryParse catches to return null.
         */
        fun parse(value: String, df: DateFormat): DateTime {
            try {
                val cal = Calendar.getInstance()
                cal.setTime(synchronized(df) { df.parse(value) })
                return DateTime(cal)
            } catch (ex: ParseException) {
                throw RuntimeException("Cannot parse '$value' as date with '$df'", ex)
            }
        }

        fun parse(value: String, format: String): DateTime {
            return parse(value, getDateFormat(format))
        }

        fun today(): DateTime {
            // Like truncate, this yields local midnight of the current day.
            val cal = Calendar.getInstance()
            return DateTime(cal.get(YEAR), cal.get(MONTH) + 1, cal.get(DAY_OF_MONTH))
        }

        /**
         * The formatters read the fraction as a count of milliseconds and the offset without a
         * colon, so the fraction becomes exactly 3 digits and "+hh:mm" becomes "+hhmm".
         */
        private fun normalized(value: String): String = value
                .replace(Regex("\\.(\\d{1,7})")) { "." + it.groupValues[1].padEnd(3, '0').take(3) }
                .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")

        /**
         * A value with a two-digit fraction and a "+hh:mm" offset matches the second pattern, is
         * normalized to a three-digit fraction and "+hhmm", and is parsed with the paired
         * formatter. No matching pattern returns null; a parse failure also returns null after
         * logging a warning.
         */
        fun tryParse(value: String): DateTime? {
            var dateFormat: DateFormat? = null
            for (i in 0 until min(FMT_FORMATTERS.size, FMT_PATTERNS.size)) {
                if (FMT_PATTERNS[i].matcher(value).matches()) {
                    dateFormat = FMT_FORMATTERS[i]
                    break
                }
            }
            if (dateFormat != null) {
                try {
                    // Matching uses the raw value, parsing the normalized one; formats without a
                    // zone are read in the default zone captured when their formatter was built.
                    return parse(normalized(value), dateFormat)
                } catch (ex: RuntimeException) {
                    Log.w(LOG_TAG, "Error parsing date", ex)
                }

            }
            return null
        }
    }
}
