/*
 * Reads DOM element attributes, treating a missing node or an empty attribute as absent, and
 * parses float attributes to NaN when absent or invalid.
 */
package rs.lib.xml;

import org.w3c.dom.Element;

import rs.lib.Logger;
import rs.lib.util.TextUtil;

public class XmlUtil {
	
	public static final String getAttribute(Element node, String name){
		String value = node==null?null:node.getAttribute(name);
		// DOM getAttribute returns an empty string for a missing attribute, so empty is mapped to
		// null to make "absent" a single case.
		if (value!=null && value.length()==0) value = null;
		return value;
	}

	public static String booleanToString(boolean b) {
		return TextUtil.booleanToString(b);
	}
	
	public static final float getFloat(Element node, String name){
		float res = Float.NaN;
		String value = XmlUtil.getAttribute(node, name);
		if (node==null || value==null)
			return res;
		try {
			res = Float.parseFloat(value);
		}
		catch (NumberFormatException e) {
			// A malformed number is logged, and NaN is still returned.
			Logger.logSevere("XMLUtil.getNumber(), error parsing integer: " + e.getMessage());
		}
		return res;
	}
}
