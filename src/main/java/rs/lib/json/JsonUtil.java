/*
 * Static helpers that read, write, parse and serialize org.json trees and keep most JSON failures
 * from reaching callers. Slash-separated paths such as "a/b/c" are resolved by getValue, and the
 * object and array getters, recreateObject and getValues all build on it. With doCreate set,
 * missing steps along a path become empty JSONObjects. Most getters return a default, null or NaN
 * when the object or key is absent, and most JSONExceptions are logged rather than thrown.
 * readStream rethrows read and parse failures unchecked, and readFile and readAsset declare them.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.util.CoreUtil;
import rs.lib.util.PathUtil;

public class JsonUtil {

	public static JSONArray getJSONArray (JSONObject obj, String name) {
		return getJSONArray(obj, name, false);
	}
	

	/**
	 * Returns the array at name, normalizing a lone JSONObject into a one-element array that is
	 * written back under name so later calls see an array. Any other non-null value throws
	 * RuntimeException. A missing key gives a new empty array stored under name when doCreate is
	 * set, and null otherwise.
	 */
	public static JSONArray getJSONArray (JSONObject obj, String name, boolean doCreate) {
		Object element = getValue(obj, name);
		if (element instanceof JSONObject) {
			JSONArray a = new JSONArray();
			a.put(element);
			try {
				obj.put(name, a);
			} catch (JSONException e) {
				Logger.logException(e);
			}
			return a;
		} else if (element instanceof JSONArray) {
			return (JSONArray)element;
		} else {
			if (element != null) {
				throw new RuntimeException("unexpected, name=" + name + ", parent...\n" + JsonUtil.toStringOrNull(obj));
			} else {
				if (doCreate) {
					JSONArray a = new JSONArray();
					try {
						obj.put(name, a);
					} catch (JSONException e) {
						Logger.logException(e);
					}
					return a;
				} else {
					return null;
				}
			}
		}
	}
	
	public static JSONObject getJSONObject (JSONObject node, String path) {
		return getJSONObject(node, path, false);
	}
	
	/**
	 * A non-object value at path is logged as severe, then throws IllegalArgumentException when
	 * Logger.debugEnabled is set and yields null when it is not.
	 */
	public static JSONObject getJSONObject (JSONObject node, String path, boolean doCreate) {
		Object obj = getValue(node, path, doCreate);
		if (obj == null) {
			return null;
		} else if (obj instanceof JSONObject) {
			return (JSONObject)obj;
		} else {
			String msg = "child is not a JSONObject, path=" + path + ", parent...\n" + JsonUtil.toStringOrNull(node);
			Logger.logSevere(msg);
			
			if (Logger.debugEnabled) {
				throw new IllegalArgumentException(msg);
			} else {
				return null;
			}
		}
	}
	
	public static Object getValue (JSONObject node, String path) {
		return getValue(node, path, false);
	}
	
	/**
	 * Walks the path one segment at a time, replacing node with each intermediate JSONObject. For
	 * example, "a/b/c" on {"a":{"b":{"c":5}}} returns 5. On {} with doCreate it creates a, b and c
	 * as empty objects and returns c. A null node gives null and a null path gives node itself.
	 */
	public static Object getValue (JSONObject node, String path, boolean doCreate) {
		
	if (node == null)
	{
		return null;
	}
	
	if (path == null) return node;
	
	try
	{
		// A path without a slash skips the split and loop and is looked up directly on node.
		if (path.indexOf("/") == -1)
		{
			Object value = null;
			if (node.has(path)) value = node.get(path);
			if (value == null && doCreate)
			{
				value = new JSONObject();
				node.put(path, value);
			}
			return value;
		}

		String[] parts = path.split("/");
		Object childNode = null; // can be any
		for (int i = 0; i < parts.length; i++)
		{
			String name = parts[i];
			if (node.has(name)) {
				childNode = node.get(name);
			} else {
				childNode = null;
			}
			if (childNode == null && doCreate)
			{
				childNode = new JSONObject();
				node.put(name, childNode);
			}
			if (childNode == null) return null;
			if (i == parts.length - 1)
			{
				break;
			}
			else
			{
				// Only the last segment may be a non-object. An intermediate string or array stops
				// the walk with null even when doCreate is set.
				boolean b = childNode instanceof JSONObject;
				if (!b)
				{
					Logger.logSevere("node is not JSONObject, path=" + name);
					return null;
				}
				else
				{
					node = (JSONObject)childNode;
				}
			}
		}
		return childNode;

	}
	catch (JSONException e)
	{
		Logger.logSevere(CoreUtil.getStackTraceString(e));
		return null;
	}
}
	
	/**
	 * True when obj has at least one key. The result is a boxed Boolean.
	 */
	public static Boolean hasKeys (JSONObject obj) {
		if (obj.keys().hasNext()) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getString (JSONObject obj, String name) {
		return getString(obj, name, null);
	}

	/**
	 * The default is returned when obj is null or lacks the key. If getString throws, ret keeps
	 * defaultValue because the assignment never happens.
	 */
	public static String getString (JSONObject obj, String name, String defaultValue) {
		String ret = defaultValue;
		if (obj == null) return ret;
		if (!obj.has(name)) {
			return ret;
		}
		try {
			ret = obj.getString(name);
		} catch (JSONException e) {
			Logger.logException(e);
		}
		return ret;
	}

	public static Object getRaw (JSONObject obj, String name) {
		return getString(obj, name, null);
	}
	
	public static float getFloat (JSONObject obj, String name) {
		return getFloat(obj, name, Float.NaN);
	}

	/**
	 * The value is read as a string and then parsed, so both numeric and textual values are
	 * accepted. A JSONException returns NaN rather than defaultValue.
	 */
	public static float getFloat (JSONObject obj, String name, float defaultValue) {
		float ret = defaultValue;
		if (obj == null) return ret;
		try {
			if (!obj.has(name)) {
				return ret;
			}
			String s = obj.getString(name);
			ret = CoreUtil.parseFloatOrNaN(s);
		} catch (JSONException e) {
			Logger.logException(e);
			return Float.NaN;
		}
		return ret;
	}
	
	public static double getDouble (JSONObject obj, String name) {
		double d = Double.NaN;
		if (obj != null && obj.has(name)) {
			try {
				String s = obj.getString(name);
				d = CoreUtil.parseFloatOrNaN(s); // i know, not double but it's precise enough
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		return d;
	}
	
	public static final int getInt (JSONObject obj, String name) {
		return getInt(obj, name, -1);
	}

	/**
	 * Goes through getString, so an absent key or a null obj returns defaultValue, which is -1 in
	 * the two-argument form. Unparseable text is reported to Logger.failWith, and defaultValue is
	 * returned if that call returns.
	 */
	public static final int getInt (JSONObject obj, String name, int defaultValue) {
	    String s = getString(obj, name);
	    if (s == null) return defaultValue;
	    int ret = defaultValue;
	    try {
	    	ret = Integer.parseInt(s);
	    } catch (NumberFormatException e) {
	    	Logger.failWith
	    		("JsonUtil.getInt(), error parsing integer: " + e.getMessage() +
	    		", attribute=" + name + ", value=" + s);
	    }
	    return ret;
	}

	/**
	 * Parses the same way as getInt but with Long.parseLong, so values beyond the int range such
	 * as timestamps fit.
	 */
	public static long getLong (JSONObject obj, String name, long defaultValue) {
	    String s = getString(obj, name);
	    if (s == null) return defaultValue;
	    long ret = defaultValue;
	    try {
	    	ret = Long.parseLong(s);
	    } catch (NumberFormatException e) {
	    	Logger.failWith
	    		("JsonUtil.getInt(), error parsing integer: " + e.getMessage() +
	    		", attribute=" + name + ", value=" + s);
	    }
	    return ret;
	}

    public static boolean getBoolean (JSONObject obj, String name, boolean defaultValue) {
    	boolean ret = defaultValue;
    	if (obj == null) return ret;
    	if (!obj.has(name)) {
    		return ret;
    	}
    	try {
			ret = obj.getBoolean(name);
		} catch (JSONException e) {
			Logger.logException(e);
		}
    	return ret;
    }
	
	public static void putString (JSONObject obj, String name, String value) {
		if (obj == null) return;
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			Logger.logException(e);
		}
	
	}
	
	public static void putInt (JSONObject obj, String name, int value) {
		if (obj == null) return;
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}
	
	public static void putLong (JSONObject obj, String name, long value) {
		if (obj == null) return;
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}

	public static void putDouble (JSONObject obj, String name, double value) {
		if (obj == null) return;
		// Removing the key means a later getDouble on it returns NaN, which keeps the round trip
		// intact.
		if (Double.isNaN(value)) {
			// json may bark on NaNs
			obj.remove(name);
			return;
		}
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}
	
	public static void putBoolean (JSONObject obj, String name, boolean value) {
		if (obj == null) return;
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}

	public static void putJSONObject (JSONObject obj, String name, JSONObject value) {
		if (obj == null) return;
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}

	public static void putJSONObject2 (JSONObject obj, String name, JSONObject value) {
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}
	
	public static void putJSONArray (JSONObject obj, String name, JSONArray value) {
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}
	
	public static void writeToFile (File f, JSONObject obj) throws IOException {
		// The stream is closed in finally, so the file handle is released even if writing throws.
		FileOutputStream out = new FileOutputStream(f);
		try {
			writeToStream(out, obj);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes compact JSON through a PrintWriter in the platform default charset and flushes
	 * without closing. The caller owns out, and a null obj writes nothing.
	 */
	public static void writeToStream (OutputStream out, JSONObject obj) {
		if (obj == null) return;
		PrintWriter pw = new PrintWriter(out);
		pw.write(obj.toString());
		pw.flush();
	}
	
	/**
	 * The char buffer is sized from the file's length and filled by one read call. Empty content
	 * returns null instead of failing to parse.
	 */
	public static JSONObject readFile (File f) throws IOException, JSONException {
		FileReader fr = new FileReader(f);
		char[] buf = new char[(int) f.length()];
		fr.read(buf);
		String s = new String(buf);
		fr.close();
		if ("".equals(s)) return null;
		return new JSONObject(s);
	}
	
	/**
	 * Reads in 8096-char chunks until end of stream, and empty input returns null. IOException and
	 * JSONException escape unchecked, so callers see them even though the signature declares none.
	 */
	public static JSONObject readStream (InputStream input) {
	    try {
		    InputStreamReader isr=new InputStreamReader(input);
		    StringBuilder sb=new StringBuilder();
		    char[] data = new char[8096];
		    int read;
			while((read = isr.read(data)) != -1){
			    sb.append(data, 0, read);
			}
		    String s = sb.toString();
	    	if ("".equals(s)) return null;
			return new JSONObject(s);
		} catch (Throwable e) {
			// rethrows checked exceptions without declaring them
			throw sneakyThrow(e);
		}
	}

	/**
	 * Erasure makes the cast to T unchecked, so the checked Throwable leaves without being
	 * declared. The RuntimeException return type lets callers write throw sneakyThrow(e), which
	 * ends their method's control flow.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	public static JSONObject readAsset (String path) throws IOException, JSONException {
		// Opens the asset through the application instance, so App.getInstance() must already be
		// available.
		InputStream is = App.getInstance().getAssets().open(path);
		// JSON is UTF-8 by default
		int size = is.available();
	    byte[] buffer = new byte[size];
	    is.read(buffer);
	    String s = new String(buffer, "UTF-8");
	    
	    JSONObject ret = new JSONObject(s);
	    
	    // The stream is closed only after the JSON has been parsed, and any close failure is
	    // printed and then ignored.
	    if (is!=null) {
	    	try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
	    return ret;
	}

	public static String toStringOrNull (JSONObject obj) {
		return (obj == null) ? null : obj.toString();
	}

	/**
	 * Indents by four spaces and returns null both for a null obj and when serialization fails.
	 */
	public static String toPrettyString (JSONObject obj) {
		if (obj == null) return null;
		String s = null;
		try {
			s = obj.toString(4);
		} catch (JSONException e) {
			Logger.logException(e);
		}
		return s;
	}
	
	/**
	 * An existing JSONArray is returned as is, and any other value becomes the only element of a
	 * new array.
	 */
	public static JSONArray wrapInArray (Object value) {
		if (value instanceof JSONArray) {
			return (JSONArray)value;
		} else {
			JSONArray a = new JSONArray();
			a.put(value);
			return a;
		}
	}

	/**
	 * Empties whatever sits at objectPath. For example, on {"a":{"b":{"x":1}}} with "a/b", b is
	 * removed and recreated, giving {"a":{"b":{}}}. Missing parents are created along the way by
	 * the doCreate lookup.
	 */
	public static JSONObject recreateObject (JSONObject source, String objectPath) {
		if (JsonUtil.getValue(source, objectPath) != null) {
			JsonUtil.removeKey(source, objectPath);
		}
		return (JSONObject)JsonUtil.getValue(source, objectPath, true);
	}

	/**
	 * The parent path must resolve to a JSONObject, because the cast and the remove call are
	 * applied to it without checks.
	 */
	public static void removeKey (JSONObject source, String keyPath) {
		JSONObject parent = (JSONObject)JsonUtil.getValue(source, PathUtil.getParentPath(keyPath));
		parent.remove(PathUtil.getLastSegment(keyPath));
	}

	/**
	 * An out-of-range index or other JSONException is logged and yields null.
	 */
	public static Object getItem (JSONArray arr, int i) {
		Object o = null;
		try {
			o = arr.get(i);
		} catch (JSONException e) {
			Logger.logException(e);
		}
		return o;
	}

    /**
     * Returns the values of the object at path in the order given by names(). A missing path
     * without doCreate gives null. An object with no keys, which names() reports as null, gives an
     * empty array.
     */
    public static JSONArray getValues (JSONObject obj, String path, boolean doCreate) {
		JSONObject node = JsonUtil.getJSONObject(obj, path, doCreate);
		if (node == null) return null;
		JSONArray keys = node.names();
		if (keys == null) return new JSONArray();
		JSONArray result = null;
		try {
			result = node.toJSONArray(keys);
		} catch (JSONException e) {
			Logger.logException(e);
			result = new JSONArray();
		}
		return result;
    }

	/**
	 * Returns null for null input or invalid JSON, and logs the parse error in the second case.
	 */
	public static JSONObject parseObject (String value) {
		if (value == null) return null;
		JSONObject obj = null;
		try {
			obj = new JSONObject(value);
		} catch (JSONException e) {
			Logger.logException(e);
			return null;
		}
		return obj;
	}

	/**
	 * Same as getString(obj, name), so an absent key gives null.
	 */
	public static String getAttribute (JSONObject obj, String name) {
		return getString(obj, name);
	}

	/**
	 * Same as the non-creating getJSONObject.
	 */
	public static JSONObject getJson (JSONObject node, String path) {
		return getJSONObject(node, path);
	}

	public static String toJsonString (JSONObject obj) {
		return toStringOrNull(obj);
	}
}
