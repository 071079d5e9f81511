package rs.lib.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import rs.lib.Logger;

public class FileUtil {
	
	/**
	 * Copies src to dst.
	 * If dst does not exist, it is created.
	 */
	public static File copyFile(File src, File dst) throws IOException {
		File file = new File(dst.getPath());
		FileChannel inChannel = null, outChannel = null;

		try {
			// If either file cannot be opened the error is logged and rethrown to the caller.
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(file).getChannel();
		} catch (FileNotFoundException ex) {
			Logger.logException(ex);
			if (inChannel != null) {
				inChannel.close();
			}
			throw ex;
		}

		try {
			// A single transferTo call copies the whole length from offset 0.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally { // finally block used to ensure streams are closed 
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
		return file;
	}

	/**
	 * Checks only the last path segment's suffix, case-insensitively; the content is not read.
	 */
	public static boolean isImageUri(Uri uri) {
		if (uri == null) return false;
		String path = uri.getLastPathSegment();
		if (path == null) return false;
		path = path.toLowerCase();
		boolean isImage =path.endsWith(".png") || path.endsWith(".jpg");
		return isImage;
	}
	
	public static boolean isImageName(String name){
		// Unlike isImageUri this check is case-sensitive and fails on a null name.
		boolean isImage = name.endsWith(".png") || name.endsWith(".jpg");
		return isImage;
	}
	
	public static boolean isImageMimeType(String mimeType) {
		if (mimeType == null) return false;
		boolean isImage = 
				(
				mimeType.startsWith("image") && 
				(mimeType.contains("jpeg") || mimeType.contains("png"))
				) || mimeType.equals("image/*")
				;
		return isImage;
	}
	
	public static boolean isUrl(String url) {
		return url != null && url.indexOf("://")!=-1;
	}
	
	/**
	 * True for file URLs and absolute paths; bgUri must not be null.
	 */
	public static boolean isFileUri(String bgUri){
		if (bgUri.indexOf("file://")==0) return true;
		if (bgUri.indexOf("/")==0) return true;
		return false;
	}

	/**
	 * The folder that local landscapes live under (in "landscape/&lt;id&gt;").
	 */
	public static File getLandscapeRootDir(Context context) {
		return context.getFilesDir();
	}

	/**
	 * Writes the stream to dir/name, replacing what is there, and closes the stream; false when
	 * it can't be written.
	 */
	public static boolean saveFile(InputStream in, File dir, String name) {
		File file = new File(dir, name);
		FileOutputStream out = null;
		try {
			dir.mkdirs();
			if (file.exists()) file.delete();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[16 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			Logger.logException(e);
			return false;
		} finally {
			try {
				in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				// a failed close is ignored
			}
		}
	}
}
