/*
 * Keeps a rolling one-hour list of download events reported by the shared DownloadsMonitor,
 * recording only downloads made while aggressive downloading is allowed. start() subscribes the
 * listener. Each event may append an entry, then stale entries are pruned. When at least four
 * entries remain and jobs are enabled, the entries are formatted into a text block, one line each.
 */
package yo.host;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.util.FeatureFlags;

public class EventLog {
    /**
     * Kept in time order, since each entry is stamped with the current time when it is appended.
     */
    private ArrayList<LogEntry> entries = new ArrayList();
    private rs.lib.event.EventListener eventListener = new rs.lib.event.EventListener() {
        public void onEvent(rs.lib.event.Event event) {
            rs.lib.net.DownloadsMonitor.Event e = (rs.lib.net.DownloadsMonitor.Event) event;
            boolean allowHighFrequencyDownloads = Host.getInstance().getDownloadScheduler().shouldDownload();
            String url = e.getUrl();
            // Background-tagged URLs return before any entry is added or pruned.
            if (url != null && url.contains("&background&")) {
                return;
            }
            RemoteConfigController settings = Host.getInstance().getSettings();
            Date now = new Date();
            // An entry is added only when DownloadScheduler.shouldDownload() is true and remote
            // config does not forbid aggressive downloads.
            if (allowHighFrequencyDownloads && !settings.isAggressiveDownloadForbidden()) {
                LogEntry entry = new LogEntry(now, url);
                entry.tag = e.getTag();
                EventLog.this.entries.add(entry);
            }
            int n = EventLog.this.entries.size();
            // drop entries older than one hour
            for (int i = 0; i < n; i++) {
                if (EventLog.this.entries.get(i).time.getTime() + 3600000 < now.getTime()) {
                    EventLog.this.entries.remove(0);
                    i--;
                    n--;
                }
            }
            n = EventLog.this.entries.size();
            // Fewer than four entries, or jobs disabled, ends the handler here.
            if (n < 4 || !FeatureFlags.jobsEnabled) {
                return;
            }
            String message = "";
            for (int i = 0; i < n; i++) {
                LogEntry entry = EventLog.this.entries.get(i);
                // Fields are unpadded local time, so 9:05:03 prints as 9:5:3.
                String timeString = entry.time.getHours() + ":" + entry.time.getMinutes() + ":" + entry.time.getSeconds();
                message += entry.message + ", time=" + timeString;
                if (entry.tag != null) {
                    message += ", tag=" + entry.tag;
                }
                message += "\n";
            }
        }
    };

    public void start() {
        rs.lib.net.DownloadsMonitor.getSharedInstance().getEventBus().addListener(this.eventListener);
    }

    /**
     * message holds the download URL and tag is copied from the event.
     */
    private static class LogEntry {
        public String message;
        public String tag;
        public Date time;

        public LogEntry(Date time, String message) {
            this.time = time;
            this.message = message;
        }
    }

}
