/*
 * Builds relative-time text by comparing a Date with the current clock. Each formatter takes the
 * gap in milliseconds and splits it into weeks or days, hours, minutes and seconds by repeated
 * division and remainder. It then returns only the largest nonzero unit. Past and future variants
 * differ in the order of the subtraction and in the suffix, and formatDuration picks one by
 * whether the date is still ahead. A gap under one second, or a gap in the other direction, yields
 * an empty string, because truncating division leaves every part zero or negative.
 */
package app.format

import java.util.Date

class RelativeTime {

    companion object {

        /**
         * A date equal to now goes to formatTimeAgoLong, whose zero gap then gives an empty
         * string.
         */
        fun formatDuration(date: Date): String? =
            if (date.time > System.currentTimeMillis()) formatTimeLeftLong(date) else formatTimeAgoLong(date)

        fun formatTimeAgo(startDate: Date) : String? {
            val current = System.currentTimeMillis()
            val start = startDate.time
            var timeago = current - start
            // The units are built in milliseconds to match Date.time and currentTimeMillis.
            val ONE_MINUTE_IN_MILLIS: Long = 60000
            val ONE_HOUR = ONE_MINUTE_IN_MILLIS * 60
            val ONE_DAY = ONE_HOUR * 24
            // Example: a gap of 90,061,000 ms gives 1 day, and the remainder 3,661,000 gives 1
            // hour, 1 minute and 1 second. Only the day part is used, giving "1 days ago".
            val diffDays = timeago / ONE_DAY
            timeago %= ONE_DAY
            val diffHours = timeago / ONE_HOUR
            timeago %= ONE_HOUR
            val diffMinutes = timeago / ONE_MINUTE_IN_MILLIS
            timeago %= ONE_MINUTE_IN_MILLIS
            val diffSeconds = timeago / 1000
            // The checks run from the largest unit down. Each added <=0 test is already implied
            // because the branch before it failed.
            if(diffDays>0){
                return "$diffDays days ago"
            }else if(diffDays <=0 && diffHours > 0){
                return "$diffHours hours ago"
            }else if(diffHours <=0 && diffMinutes > 0){
                return "$diffMinutes minutes ago"
            }else if(diffMinutes <=0 && diffSeconds > 0){
                return "$diffSeconds seconds ago"
            }else{
                return ""
            }
        }

        /**
         * Subtracts now from the date, so a past date makes every part negative and returns an
         * empty string.
         */
        fun formatTimeLeft(startDate: Date) : String? {
            val end = startDate.time
            val current = System.currentTimeMillis()
            var timeLeft = end - current
            val ONE_MINUTE_IN_MILLIS: Long = 60000
            val ONE_HOUR = ONE_MINUTE_IN_MILLIS * 60
            val ONE_DAY = ONE_HOUR * 24
            val diffDays = timeLeft / ONE_DAY
            timeLeft %= ONE_DAY
            val diffHours = timeLeft / ONE_HOUR
            timeLeft %= ONE_HOUR
            val diffMinutes = timeLeft / ONE_MINUTE_IN_MILLIS
            timeLeft %= ONE_MINUTE_IN_MILLIS
            val diffSeconds = timeLeft / 1000
            if(diffDays>0){
                return "$diffDays days left"
            }else if(diffDays <=0 && diffHours > 0){
                return "$diffHours hours left"
            }else if(diffHours <=0 && diffMinutes > 0){
                return "$diffMinutes minutes left"
            }else if(diffMinutes <=0 && diffSeconds > 0){
                return "$diffSeconds seconds left"
            }else{
                return ""
            }
        }

        fun formatShortTimeAgo(startDate: Date) : String? {
            var current = System.currentTimeMillis();
            val start= startDate.time;
            var timeago = current - start;
            val ONE_MINUTE_IN_MILLIS:Long = 60000;
            val ONE_HOUR = ONE_MINUTE_IN_MILLIS * 60;
            val ONE_DAY = ONE_HOUR * 24;
            val ONE_WEEK = ONE_DAY * 7;

            // Weeks come off first, so days here run from 0 to 6. For example, 10 days gives "1
            // w".
            var diffWeeks = timeago / ONE_WEEK;
            timeago %= ONE_WEEK;
            var diffDays = timeago / ONE_DAY;
            timeago %= ONE_DAY;
            val diffHours = timeago / ONE_HOUR;
            timeago %= ONE_HOUR;
            val diffMinutes = timeago / ONE_MINUTE_IN_MILLIS;
            timeago %= ONE_MINUTE_IN_MILLIS;
            val diffSeconds = timeago / 1000;
            if(diffWeeks>0){
                return "$diffWeeks w"
            }else if(diffDays> 0){
                return "$diffDays d"
            }else if(diffDays <=0 && diffHours > 0){
                return "$diffHours h"
            }else if(diffHours <=0 && diffMinutes > 0){
                return "$diffMinutes m"
            }else if(diffMinutes <=0 && diffSeconds> 0){
                return "$diffSeconds s"
            }else{
                return ""
            }

        }

        /**
         * Future text with long words. Only the day unit switches to a plural; hour, minute and
         * second keep the singular word for any count.
         */
        fun formatTimeLeftLong(startDate: Date) : String? {
            var end= startDate.time;
            var current = System.currentTimeMillis();
            var timeLeft = end - current;
            val ONE_MINUTE_IN_MILLIS:Long = 60000;
            val ONE_HOUR = ONE_MINUTE_IN_MILLIS * 60;
            val ONE_DAY = ONE_HOUR * 24;
            val diffDays = timeLeft / ONE_DAY;
            timeLeft %= ONE_DAY;
            val diffHours = timeLeft / ONE_HOUR;
            timeLeft %= ONE_HOUR;
            val diffMinutes = timeLeft / ONE_MINUTE_IN_MILLIS;
            timeLeft %= ONE_MINUTE_IN_MILLIS;
            val diffSeconds = timeLeft / 1000;
            if(diffDays>0){
                // Compares the Long day count as an Int: 1 day gives "1 day", and 3 days give "3
                // days".
                return if(diffDays.toInt() == 1){
                    "$diffDays day"
                }else{
                    "$diffDays days"
                }

            }else if(diffDays <=0 && diffHours > 0){
                return "$diffHours hour"
            }else if(diffHours <=0 && diffMinutes > 0){
                return "$diffMinutes minute"
            }else if(diffMinutes <=0 && diffSeconds > 0){
                return "$diffSeconds second"
            }else{
                return ""
            }
        }

        /**
         * Serves as formatDuration's past branch. Weeks are counted first, so 8 days ago gives "1
         * week(s) ago", while a 9-hour gap gives "9 hrs ago".
         */
        fun formatTimeAgoLong(startDate: Date) : String? {
            var current = System.currentTimeMillis();
            val start = startDate.time
            var timeago = current - start;
            val ONE_MINUTE_IN_MILLIS:Long = 60000;
            val ONE_HOUR = ONE_MINUTE_IN_MILLIS * 60;
            val ONE_DAY = ONE_HOUR * 24;
            val ONE_WEEK = ONE_DAY * 7;

            var diffWeeks = timeago / ONE_WEEK;
            timeago %= ONE_WEEK;
            var diffDays = timeago/ ONE_DAY;
            timeago %= ONE_DAY;
            val diffHours = timeago / ONE_HOUR;
            timeago %= ONE_HOUR;
            val diffMinutes = timeago/ ONE_MINUTE_IN_MILLIS;
            timeago %= ONE_MINUTE_IN_MILLIS;
            val diffSeconds = timeago/ 1000;
            if(diffWeeks >0){
                return "$diffWeeks week(s) ago"
            }else if(diffDays >0){
                return "$diffDays day(s) ago"
            }else if(diffDays <=0 && diffHours > 0){
                return "$diffHours hrs ago"
            }else if(diffHours <=0 && diffMinutes > 0){
                return "$diffMinutes min ago"
            }else if(diffMinutes <=0 && diffSeconds > 0){
                return "$diffSeconds sec ago"
            }else{
                return ""
            }
        }

        /**
         * Returns the same strings as formatShortTimeAgo; for example, 3 hours ago gives "3 h".
         */
        fun formatCompactTimeAgo(startDate: Date) : String? {
            val current = System.currentTimeMillis();
            val start = startDate.time
            var timeago = current - start;
            val ONE_MINUTE_IN_MILLIS:Long = 60000;
            val ONE_HOUR = ONE_MINUTE_IN_MILLIS * 60;
            val ONE_DAY = ONE_HOUR * 24;
            val ONE_WEEK = ONE_DAY * 7;

            var diffWeeks = timeago / ONE_WEEK;
            timeago %= ONE_WEEK;
            var diffDays = timeago / ONE_DAY;
            timeago %= ONE_DAY;
            val diffHours = timeago / ONE_HOUR;
            timeago %= ONE_HOUR;
            val diffMinutes = timeago / ONE_MINUTE_IN_MILLIS;
            timeago %= ONE_MINUTE_IN_MILLIS;
            val diffSeconds = timeago / 1000;
            if(diffWeeks >0){
                return "$diffWeeks w"
            }else if(diffDays >0){
                return "$diffDays d"
            }else if(diffDays <=0 && diffHours > 0){
                return "$diffHours h"
            }else if(diffHours <=0 && diffMinutes > 0){
                return "$diffMinutes m"
            }else if(diffMinutes <=0 && diffSeconds > 0){
                return "$diffSeconds s"
            }else{
                return ""
            }
        }

        /**
         * These aliases forward to formatTimeAgo, and formatDate forwards to formatDuration, so
         * they return identical results.
         */
        fun timeAgo(date: Date) = formatTimeAgo(date)
        fun toRelative(date: Date) = formatTimeAgo(date)
        fun format(date: Date) = formatTimeAgo(date)
        fun formatDate(date: Date) = formatDuration(date)
    }

    /**
     * Exposes the two short formats through a separate object that holds no state.
     */
    object DurationFormatter {
        fun formatShortTimeAgo(date: Date) = RelativeTime.formatShortTimeAgo(date)
        fun formatCompactTimeAgo(date: Date) = RelativeTime.formatCompactTimeAgo(date)
    }
}
