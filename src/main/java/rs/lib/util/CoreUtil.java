/*
 * Small static helpers shared across the library. They cover null-safe equality, lenient parsing
 * that returns NaN or 0 instead of throwing, stack traces as strings, reading a stream into a
 * UTF-8 string, great-circle distance and power-of-two rounding. The assertion helpers throw only
 * while Logger.debugEnabled is set; the main-thread check always throws.
 */
package rs.lib.util;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import rs.lib.App;
import rs.lib.Logger;

public class CoreUtil {
	
	public static String currentTimeHex(){
		return Long.toHexString(System.currentTimeMillis());
	}
	
	public static boolean equalsNullSafe(Object obj1, Object obj2){
		// Two nulls count as equal; otherwise obj1's own equals decides.
		if (obj1==null && obj2==null){
			return true;
		}
		if (obj1==null || obj2==null){
			return false;
		}
		return obj1.equals(obj2);
	}
	
	public static float parseFloatOrNaN(String f){
		// Null or unparsable text gives NaN, which callers must test with Float.isNaN because NaN
		// never equals itself.
		if (f==null) return Float.NaN;
		float value;
		try{
			value = Float.parseFloat(f);
		}catch(NumberFormatException e){
			value = Float.NaN;
		}
		return value;
	}
	
	public static int parseIntOrZero(String value){
		// Null, empty, unparsable or out-of-int-range text such as "12a" all give 0, so a result
		// of 0 does not tell whether "0" was actually given.
		if (value==null || "".equals(value)) return 0;
		int res = 0;
		try {
			res = Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
		}
		return res;
	}
	
	public static String currentStackTrace(){
		// A new exception captures the stack at the moment it is created, so the trace shows this
		// call site.
		Exception ex = new Exception();
		return CoreUtil.getStackTraceString(ex);
	}
	
	public static String getStackTraceString(Throwable ex){
		return CoreUtil.getStackTraceString(ex, false);
	}
	
	/**
	 * Get a stacktrace summary as string, typically for logging purposes.
	 * @param cause If true, add cause.
	 */
	public static String getStackTraceString(Throwable ex, boolean cause){
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		String s = writer.toString();
		// Each recursive call passes true, so the causes are appended one after another down the
		// chain.
		if (cause && ex.getCause()!=null)
			s+= ", cause...\n"+ CoreUtil.getStackTraceString(ex.getCause(), true);
		return s;
	}
	
	public static String readStreamAsString(InputStream source){
		String page = null;
		try {
			// available() is only an estimate and one read may fill less than the buffer,
			// so read until the end of the stream.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = source.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Bytes are decoded as UTF-8 only after the whole stream is read, so a multi-byte
			// character split across reads is still decoded correctly. The stream is left open for
			// the caller to close.
			page = new String(out.toByteArray(), "UTF-8");
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return page;
	}
	
	public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
	    // Haversine formula on a sphere of radius 6371 km; one degree of latitude works out to
	    // about 111,195 m.
	    double earthRadius = 6371; //in km
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng/2) * Math.sin(dLng/2);
	    
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double dist = earthRadius * c;
	    double dist2 = dist * 1000; // convert to meters
	    return dist2;   
	}
	
	public static int floorPowerOfTwo(int value){
		// Zero and negative input give 1; otherwise the value is rounded down through log2, so 100
		// gives 2^6 = 64.
		if (value<=0) return 1;
		double p = Math.log(value)/Math.log(2);
		p = Math.floor(p);
		return (int)Math.pow(2, p);
	}
	
	/**
	 * Throws an exception in debug builds.
	 */
	public static void assertNotNull(Object value, String message){
		// In release builds a null passes silently, so callers must still cope with it.
		if (value==null && Logger.debugEnabled)
			throw new RuntimeException(message);
	}
	
	public static void rethrowIfDebug(Exception e){
		// In release builds the exception is dropped without being thrown.
		if (Logger.debugEnabled)
			throw new RuntimeException(e);
	}
	
	/**
	 * Throws an exception in debug builds.
	 */
	public static void assertTrue(boolean value, String message){
		if (!value && Logger.debugEnabled)
			throw new RuntimeException(message);
	}
	
	/**
	 * Throws an exception in debug builds.
	 */
	public static void assertEquals(int expected, int actual){
		if (expected!=actual && Logger.debugEnabled)
			throw new RuntimeException(String.format("Excepted %d but was %d", expected, actual));
	}
	
	public static void assertMainThread(){
		// The main thread is the one held by the app's thread controller; unlike the asserts, this
		// check throws whatever the debug flag is.
		if (App.getInstance().threadController.getThread() != Thread.currentThread())
			throw new RuntimeException("Not main thread");
	}

	public static boolean contains(
			@NonNull String[] values,
			@NonNull String value) {
		if (values.length == 0) {
			return false;
		}
		for (String v : values) {
			// Elements must not be null, because each one is dereferenced, while value may be
			// null.
			if (v.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static String stackTraceToString(StackTraceElement[] stackTrace) {
		// A null array gives an empty string; otherwise each frame is written on its own line.
		if (stackTrace == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<stackTrace.length; i++) {
			sb.append(stackTrace[i]);
			sb.append("\n");
		}
		return sb.toString();
	}

	public static int compareFloats(float v1, float v2) {
		// If either value is NaN, both comparisons are false, so the result is 0.
		if (v1 < v2) {
			return -1;
		}
		if (v1 > v2) {
			return 1;
		}
		return 0;
	}

	public static boolean equal(Object obj1, Object obj2) {
		return equalsNullSafe(obj1, obj2);
	}

	public static float parseFloatOrNAN(String f) {
		return parseFloatOrNaN(f);
	}
}
