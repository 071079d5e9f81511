/*
 * Pulls parts out of file paths and URLs. Any query after "?" is cut off first, and either slash
 * or backslash counts as a separator.
 */
package rs.lib.util;

public class PathUtil {

	public static String getParentPath(String path) {
		if (path == null) return null;
		int p = path.indexOf("?");
		if (p!=-1)
			path = path.substring(0,p);
		p = Math.max(path.lastIndexOf("/"),
				path.lastIndexOf("\\"));
		// A trailing separator is dropped first, so "a/b/" and "a/b" both give "a".
		if (p == path.length() - 1) {
			path = path.substring(0, p);
			p = Math.max(path.lastIndexOf("/"),
					path.lastIndexOf("\\"));
		}
		if (p != -1) {
			path = path.substring(0, p);
		}
		else {
			// A path with no separator has no parent, so the result is null.
			path = null;
		}
		return path;
	}

	public static String getLastSegment(String path) {
		if (path==null) return null;
		// Unlike getFileName, this splits only at "/" and keeps any query string.
		int p = path.lastIndexOf("/");
		if (p==-1)
			return path;
		return path.substring(p+1);
	}

	public static String getFileName(String path){
		if (path==null) return null;
		int p = path.indexOf("?");
		if (p!=-1)
			path = path.substring(0,p);
		p = Math.max( path.lastIndexOf("/"), path.lastIndexOf("\\") );
		if (p!=-1) path = path.substring(p+1);
		return path;
	}
	
	public static String getFileExtension(String path){
		if (path==null) return null;
		String fileName = PathUtil.getFileName(path);
		// Only the last dot counts, so "img/photo.v2.png?x=1" gives "png"; a name without a dot
		// gives null.
		int p = fileName.lastIndexOf(".");
		if (p==-1) return null;
		return fileName.substring(p+1);
	}
}
