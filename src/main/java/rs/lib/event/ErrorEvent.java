/*
 * Event subclass with a null type that only subclasses or code in this package can create.
 */
package rs.lib.event;

public class ErrorEvent extends Event{

    protected ErrorEvent() {
        super(null);
    }
}
