/*
 * Downloads JSON over HTTP with an HttpLoader, parses it as a JSONArray or JSONObject, and
 * finishes or fails the task. doStart and doRetry both go through load, which attaches three
 * listeners to the loader; doFinish detaches them and drops the loader. A loader given through
 * setLoader is treated as a stub: listeners are attached but no request is made, so the stub has
 * to fire the events itself. Object responses are also checked for server-side error markers
 * before doJsonComplete, which subclasses can override.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.net.HttpLoader;
import rs.lib.net.LoaderEvent;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;

public class JsonDownloadTask extends BaseTask {

	public static final String SERVER_SIDE_ERROR_NAME = "ServerSideError";
	public static final String DOWNLOAD_ERROR_NAME = "DownloadError";
	/**
	 * Passed as ignoreCache on the first load only; retries pass their own flag.
	 */
	public boolean manual;

	/** HTTP loader. can be overridden in sub class or you can use setLoader */
	protected HttpLoader myLoader;
	/** the parsed json, JSONObject or JSONArray */
	protected Object myJson;
	protected String myUrl;

    private String myDebugText;

	public JsonDownloadTask(String url_) {
		myUrl = url_;
		setName("JsonDownloadTask, url=" + myUrl);
	}

	protected void doStart() {
		load(manual);
	}

    private void load(boolean ignoreCache) {
		// An existing loader at this point can only come from setLoader, because doFinish and
		// doRetry clear it.
		boolean stub = myLoader != null;
		if(!stub) {
			if (myUrl == null) {
				Logger.logSevere("XmlDownloadTask.doStart(), myUrlRequest missing");
			}
			myLoader = new HttpLoader();
			myLoader.setTag("JsonDownloadTask.name=" + myName);
            myLoader.setStack(constructionStack);
            myLoader.setIgnoreCache(ignoreCache);
        }
        addListeners();

        if(stub) return;
        String url = myUrl + "&output=json&format=2";
        myLoader.load(url);
    }

	private void addListeners() {
        myLoader.addEventListener("onLoaderProgress", onProgressEventListener);
        myLoader.addEventListener("onLoaderIOError", onIOEventListener);
        myLoader.addEventListener("onLoaderComplete", onCompleteEventListener);
    }

    private void removeListeners() {
        myLoader.removeEventListener("onLoaderProgress", onProgressEventListener);
        myLoader.removeEventListener("onLoaderIOError", onIOEventListener);
        myLoader.removeEventListener("onLoaderComplete", onCompleteEventListener);
    }

    private EventListener onProgressEventListener = new EventListener() {
    	public void onEvent(Event event) {
    		LoaderEvent le = (LoaderEvent) event;
    		progress(le.getBytesRead(), le.getContentLength());
    	}
    };

    private EventListener onIOEventListener = new EventListener() {
	public void onEvent(Event event) {
	    	// Once cancelled, IO errors are ignored; otherwise the error's name is the exception
	    	// class and its details are the exception text.
	    	if (myIsCancelled) return;
			LoaderEvent le = (LoaderEvent) event;
	    	Exception e = le.getError();
	    	String name = e.getClass().getName();
			LoadError error = new LoadError(name, RsLocale.localize("Update error"));
			error.setDetails(e.toString());
			errorFinish(error);
    	}
    };

    private EventListener onCompleteEventListener = new EventListener() {
    	public void onEvent(Event event) {
    		// Guards against a completion event that arrives after the task has already finished.
    		if(myIsFinished) return;
    		long t = System.currentTimeMillis();
			byte[] ar = myLoader.getData();
			Exception error = null;
			try {
				String s = new String(ar, "UTF-8");
                if (Logger.testMode) {
                    myDebugText = s;
                }
                // Picks the type by which bracket appears first: "[{...}]" has '[' at 0 before '{'
                // at 1, so it is parsed as an array; "{"a":[1]}" is parsed as an object; with
                // neither bracket the array parse throws.
                int left = s.indexOf("[");
				int right = s.indexOf("{");
				if(right == -1 || (left != -1 && left < right)) {
					myJson = new JSONArray(s);
				}
				else {
					myJson = new JSONObject(s);
				}
			}
			catch(OutOfMemoryError e) {
				String url = "url=" + myUrl + "\n";
				String debugInfo = url + Logger.memoryUsage() + "\nCaused by\n" + e.toString();
				throw new RuntimeException(debugInfo);
			}
			catch (Exception e) {
				error = e;
			}

			t = System.currentTimeMillis() - t;
			if(Logger.skipAnalytics) Logger.log("json parsed, ms=" + t + ", path: " + myUrl);

			// Only the exception's class name is kept in the LoadError; its message is dropped.
			if(error != null) {
				String name = error.getClass().getName();
				LoadError loadError = new LoadError(name, RsLocale.localize("Update error"));
				errorFinish(loadError);
				return;
			}

			// Only object responses are checked for server errors; arrays go straight to
			// doJsonComplete.
			if(myJson instanceof JSONObject) {
				JSONObject json = (JSONObject)myJson;
				LoadError loadError = findServerSideError(json);
				if(loadError != null) {
					errorFinish(loadError);
    				return;
				}
			}

			doJsonComplete(myJson);
    	}
    };
    
    
	/**
	 * The default only finishes the task and ignores the json argument.
	 */
	protected void doJsonComplete(Object json) {
		done();
	}
	
	protected void doFinish(TaskEvent event) {
		removeListeners();
		myLoader = null;
	}
	
	protected void doCancel() {
		if(myLoader == null) {
			Logger.logWarning("myLoader is null, started=" + isStarted() + ", error=" + getError() + ", cancelled=" + isCancelled() + ", running=" + isRunning() + ", finished=" + isFinished() );
		}
		else {
			myLoader.reset();
		}
	}

	@Override
	protected void doRetry(boolean ignoreCache) {
		if(myUrl == null) {
			Logger.logSevere("XmlDownloadTask.retry(), URLRequest missing, the task will be cancelled");
			cancel();
			return;
		}
		myLoader = null;
		load(ignoreCache);
	}

    /**
     *
     * @return if return not null, the task will be in onerror state.
     */
    public LoadError findServerSideError(JSONObject json) {
		// A null argument throws instead of producing a LoadError.
		if(json == null) {
			throw new RuntimeException("json is null, url=" + myUrl);
		}

        // Two markers count as failure: "result":"failure", whose details are the whole JSON text,
        // and any "error" key, whose details come from its "$t" field.
        if(json.has("result")) {
            String result = JsonUtil.getString(json, "result", (String)null);
            if ("failure".equals(result)) {
				String msg = RsLocale.localize("Update error");
				LoadError error = new LoadError("error", msg);
                error.setDetails(JsonUtil.toStringOrNull(json));
                return error;
            }
        }
        if(json.has("error")) {
			JSONObject errorObject = null;
			try {
				errorObject = json.getJSONObject("error");
			}
			catch (JSONException e) {
				Logger.logException(e);
			}
			String t = JsonUtil.getString(errorObject, "$t");
			// Error text over 2000 characters is cut to 2000 for the details and also stored in
			// the error object under "text".
			if(t != null && t.length() > 2000) {
				Logger.logSevere("Too many characters in the error text");
				t = t.substring(0, 2000);
				JsonUtil.putString(errorObject, "text", t);
            }
			String msg = RsLocale.localize("Update error");
			LoadError error = new LoadError("error", msg);
            error.setDetails(t);
            return error;
        }
        return null;
    }

	public void setLoader(HttpLoader loader) {
		myLoader = loader;
	}

	/**
	 * These getters cast, so asking for the wrong type throws ClassCastException.
	 */
	public JSONObject getJson() {
		return (JSONObject)myJson;
	}
    
    public Object getJsonObject() {
        return myJson;
    }

    /**
     * Holds the raw response text only when Logger.testMode was on during completion.
     */
    public String debugGetData() {
        return myDebugText;
    }

	public JSONArray getJsonArray() {
		return (JSONArray)myJson;
	}

	public String getUrl() {
		return myUrl;
	}
}
