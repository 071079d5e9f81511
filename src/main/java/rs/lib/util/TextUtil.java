/*
 * String helpers: uppercase hex with optional zero padding, line indentation, two-digit numbers,
 * CJK, Hangul and kana detection, capitalization and membership tests. Invalid input to the hex
 * helpers is logged and gives null instead of throwing.
 */
package rs.lib.util;

import java.lang.Character.UnicodeBlock;
import java.util.Date;
import java.util.Locale;

import rs.lib.Logger;

public class TextUtil {
	
	/**
	 * Returns the hexadecimal representation of a number.
	 */

	public static String toHex(long n){
		return TextUtil.toHex(n, 0);
	}

	public static String toHex(long n, int zeros) {
		// -1 gives null without a log entry; other negative numbers are logged and also give null.
		if (n==-1) return null;
		String hex = "";
		if (n<0) {
			Logger.logSevere("hex(), negative number, n="+n);
			return null;
		}
		// Digits are built from least significant to most significant. n = 0 skips the loop and
		// gives an empty string unless zeros pads it, and toHex(255, 4) gives "00FF".
		for (; n!=0; n/=16) {
			hex = TextUtil.toHexDigit(n%16)+hex;					
		}
	
		if (zeros!=0 && hex.length()<zeros)
			for (int i=hex.length(); i<zeros;i++)
				hex = "0"+hex;
		return hex;
	}

	private static String toHexDigit(long d) {
		String h = null;
	
		if (d<0 || d>15) {
			Logger.logSevere("D.getHexChar(), unexpected digit passed in, d="+d);
			return null;
		}
	
		// Letters are uppercase, unlike Long.toHexString, which is used by timestampHex.
		if (d<10) h = ""+d;
		else if (d==10) h = "A";
		else if (d==11) h = "B";
		else if (d==12) h = "C";
		else if (d==13) h = "D";
		else if (d==14) h = "E";
		else if (d==15) h = "F";
	
		return h;
	}
	
	public static String indent(String s){
		// Puts four spaces in front of the first line and after every newline.
		return "    " + s.replaceAll("\\n", "\n    ");
	}
	
	public static String timestampHex(){
		return Long.toHexString((new Date()).getTime());
	}
	
	public static String twoDigits(int n){
		String s = ""+n;
		// Only a single character is padded, so 7 becomes "07", while -5 and 123 come back
		// unchanged.
		if (s.length()==1) s = "0"+s;
		else s = ""+n;
		return s;
	}
	
	public static boolean containsCjk(String str){
		for (char c : str.toCharArray())
			if (isCjkOrHangul(c)) return true;
		return false;
	}
	
	public static boolean isCjkOrHangul(char c){
		UnicodeBlock block = UnicodeBlock.of(c);
		// Only the main CJK Unified Ideographs block and the Hangul Syllables block match;
		// extension and compatibility blocks do not.
		boolean ok = block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block == UnicodeBlock.HANGUL_SYLLABLES;
		return ok;
	}
	
	public static boolean isKana(char c){
		UnicodeBlock block = UnicodeBlock.of(c);
		boolean ok = 
				UnicodeBlock.HIRAGANA.equals(block)
				|| UnicodeBlock.KATAKANA.equals(block)
				|| UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS.equals(block);
		return ok;
	}
	
	public static String capitalize(String s){
		if (s==null) return null;
		// Locale.US keeps the case mapping from following the device language; an empty string
		// throws in substring.
		return s.substring(0,1).toUpperCase(Locale.US) + s.substring(1);
	}
	
	public static boolean containsString(String[] values, String value){
		for (String v : values)
			if (CoreUtil.equalsNullSafe(value,v))
				return true;
		return false;
	}
	
	public static String booleanToString(boolean b) {
		return b?"true":"false";
	}
}
