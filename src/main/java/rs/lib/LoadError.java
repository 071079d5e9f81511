/*
 * Carries a string id alongside the usual message and cause, so callers can branch on the id. It
 * can be built from an id and message or by wrapping another exception. set() can later rewrite
 * the id and message, and setDetails adds text to toString().
 */
package rs.lib;

/**
 * The error a task finishes with: an id ("error", "noConnection", ...), a message for the user and
 * the exception it came from, if any.
 */
public class LoadError extends Exception {
	private String myId;
	private String myMessage;
	private String myDetails;
	/**
	 * Where the error was made, for the logs.
	 */
	public final Exception constructionStack = new Exception();

	public LoadError(String id, String message) {
		super(message);
		myId = id;
		myMessage = message;
	}

	public LoadError(String id, Throwable cause, String message) {
		super(message, cause);
		myId = id;
		myMessage = message;
	}

	/**
	 * Wraps e (which may be null); a LoadError is copied.
	 */
	public LoadError(Exception e) {
		// When e is a LoadError, its cause is taken instead of e itself, so wrapping does not
		// nest. A null e gives a null message, a null cause and the id "error".
		super(e == null ? null : e.getMessage(), e instanceof LoadError ? e.getCause() : e);
		myId = e instanceof LoadError ? ((LoadError) e).myId : "error";
		myMessage = e == null ? null : e.getMessage();
	}

	public void set(String id, String message) {
		myId = id;
		myMessage = message;
	}

	/**
	 * Returns the stored message, so set() changes what getMessage() and toString() show. The
	 * Throwable's own message stays as it was constructed.
	 */
	public String getMessage() {
		return myMessage;
	}

	public String getId() {
		return myId;
	}

	public String getErrorId() {
		return myId;
	}

	public String getErrorCode() {
		return myId;
	}

	public void setDetails(String details) {
		myDetails = details;
	}

	public void setDetail(String details) {
		setDetails(details);
	}

	public String toString() {
		// Details are appended only when they have been set.
		return "LoadError, id=" + myId + ", message=" + getMessage() + (myDetails == null ? "" : ", " + myDetails);
	}
}
