/*
 * Watches download starts over a rolling one-minute window and throws when the same url is started
 * automatically too often. notifyStart strips the no_cache parameter and builds an Event. It
 * dispatches the Event on eventBus, drops expired events from the front of the list, counts
 * matching automatic requests, and only then appends the new event. The events list is shared
 * state kept in arrival order, because every call appends at the end. sharedInstance gives callers
 * one common monitor.
 */
package rs.lib.net

import java.util.ArrayList
import java.util.Date

import rs.lib.Logger
import rs.lib.event.Signal
import rs.lib.util.CoreUtil

class DownloadsMonitor {
    var eventBus = Signal()
        private set
    /**
     * Kept oldest first, so expiry only ever needs to look at the front entry.
     */
    private val events: ArrayList<Event> = ArrayList()

    fun notifyStart(url: String, stack: Exception, tag: String, manual: Boolean) {
        Logger.log("DownloadsMonitor.notifyStart(), url=$url, manual=$manual")

        // Strips the no_cache parameter so that requests differing only in that parameter compare
        // equal when counted below.
        val url = removeNoCacheParam(url)

        // make event
        val e = Event(url)
        val now = Date()
        e.date = now
        e.manual = manual
        e.tag = tag
        e.stack = stack
        // dispatch
        eventBus.dispatch(e)

        // Drops events older than 60 000 ms, or dated after now, from the front, stopping at the
        // first fresh one; at most 1000 are removed per call.
        var i = 0
        while (i < 1000 && events.size != 0) {
            val first = events[0]
            val time = now.time - first.date!!.time
            // event is expired?
            if (time > 1 * 60_000 || time < 0) {
                events.removeAt(0)
            } else {
                break
            }
            i++
        }

        // Hitting the cap is only reported; any older events left over are pruned on later calls.
        if (i == 1000) {
            Logger.analyticsCritical("Too many iterations", "")
        }

        if (!manual) {
            // count automatic requests for the same url, a manual request resets the count
            var count = 0
            // A manual event resets the count, so only automatic matches after the latest manual
            // one count; for [auto A, manual, auto A, auto A] the count for A is 2.
            for (i in 0 until events.size) {
                val event = events[i]
                if (event.manual) {
                    count = 0
                    continue
                }
                if (!CoreUtil.equalsNullSafe(event.url, e.url)) continue
                count++
            }

            // The new event is not yet in the list, so this fires once 11 earlier automatic
            // matches are in the window; a rejected event is never added.
            if (count > maxRequestsPerMinute) {
                val message =
                    "more than " + maxRequestsPerMinute + " requests per minute" + "\n" + "uri=" + e.url + "\nlast stack...\n" +
                            CoreUtil.getStackTraceString(e.stack) + "\nlog...\n" + Logger.logBuffer
                throw IllegalStateException(message)
            }
        }
        events.add(e)
    }

    // strips the "&no_cache=..." parameter so that repeated requests share one url
    private fun removeNoCacheParam(url: String): String {
        val i = url.indexOf("&no_cache=")
        if (i == -1) {
            return url
        }

        // j is measured from the end of "&no_cache=": for "a?x=1&no_cache=5&y=2" it is 1, giving
        // "a?x=1&y=2"; a no_cache parameter with nothing after it throws.
        val j = url.substring(i + 10).indexOf("&")
        if (j == -1) {
            throw IllegalStateException("& missing, url=$url")
        }
        return url.substring(0, i) + url.substring(i + 10 + j)
    }

    /**
     * Carries one download start; notifyStart sets date before storing, and pruning relies on it
     * being non-null.
     */
    class Event(val url: String) : rs.lib.event.Event(null) {
        var date: Date? = null
        var manual = false
        var stack: Exception? = null
        var tag: String? = null
    }

    companion object {
        private var maxRequestsPerMinute: Int = 10

        @JvmStatic
        val sharedInstance = DownloadsMonitor()
    }
}
