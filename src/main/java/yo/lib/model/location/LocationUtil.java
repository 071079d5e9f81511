/*
 * Converts location ids between a prefixed form and their bare part.
 */
package yo.lib.model.location;

public class LocationUtil {

    /**
     * Null and empty ids give null, and ids starting with "#" are unchanged; for example "123"
     * becomes "gn:123".
     */
    public static String normalizeId(String id) {
        if (id == null) return id;
        if ("".equals(id)) return null;
        if  (id.indexOf("#") == 0) return id;
        if (id.indexOf(":") == -1) {
            id = "gn:" + id;
        }
        return id;
    }

    /**
     * Strips up to the first colon, so "gn:123" becomes "123".
     */
    public static String idToNumber(String id) {
        if (id == null) return null;
        int index = id.indexOf(":");
        if (index != -1) id = id.substring(index + 1);
        return id;
    }

}
