/*
 * Fetches the hopper's latest activity and reports it to the dashboard fragment, as its task when
 * the activity is fresh and as idle otherwise, after switching to the main thread.
 */
package app.hopper.ui

import app.analytics.HopperSession
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class HopperActivityFetcher(private val fragment: PositionsDashboardFragment) {

    fun fetch() {
        PelmelixHopper.getHopperActivityById(
            HopperSession.accessor.instance.hopper?.id ?: ""
        ) { result, error ->
            CoroutineScope(Dispatchers.Main).launch {
                // Errors leave the fragment unchanged.
                if (error != null) {
                    println(error)
                    FirebaseCrashlytics.getInstance().log(error?.errMessage ?: "")
                } else {
                    try {
                        // A missing time becomes "0", which fails this pattern, so it lands in the
                        // catch branch and reports idle with the current time.
                        val formatter = SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss'Z'"
                        )
                        formatter.timeZone = TimeZone.getTimeZone("UTC")
                        val date = formatter.parse(result?.time ?: "0")
                        // Example: a time 3 s old gives a diff of 3000 ms, which is under 4 s, so
                        // the task shows. A time 10 s old shows idle, and a future time gives a
                        // negative diff and counts as current.
                        val diff = Date().time - date.time

                        // Activity reported within the last few seconds is treated as the current task
                        if (TimeUnit.MILLISECONDS.toSeconds(diff) < 4) {
                            fragment.updateHopperState(result?.task ?: "", date)
                        } else {
                            fragment.updateHopperState("idle", date)
                        }
                    } catch (e: ParseException) {
                        fragment.updateHopperState("idle", Date())
                    }
                }
            }
        }
    }
}
