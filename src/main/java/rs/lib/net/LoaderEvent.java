/*
 * Event carrying a HttpLoader type string plus one payload: progress counts or a LoadError.
 */
package rs.lib.net;

import rs.lib.LoadError;
import rs.lib.event.Event;

public class LoaderEvent extends Event {
    private LoadError error;
    private int bytesRead;
    private int contentLength;

    /**
     * The single-argument form leaves error null and both counts zero, as used for start and
     * complete events.
     */
    public LoaderEvent(String type) {
        super(type);
    }

    public LoaderEvent(String type, int bytesRead, int contentLength) {
        super(type);
        this.bytesRead = bytesRead;
        this.contentLength = contentLength;
    }

    public LoaderEvent(String type, LoadError error) {
        super(type);
        this.error = error;
    }

    public LoadError getError() {
        return error;
    }

    public int getContentLength() {
        return contentLength;
    }

    public int getBytesRead() {
        return bytesRead;
    }
}
