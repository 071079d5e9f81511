/*
 * Loads a file from the app assets or the file system into memory and hands the bytes to a Parser
 * to build a FlatBuffers table. The table is kept for getResult once the task is done. A Bundle
 * lets callers attach float values to the task.
 */
package rs.lib.flatbuffers;

import android.os.Bundle;

import com.google.flatbuffers.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.task.BaseTask;

public class FbObjectLoadTask<T extends Table> extends BaseTask {
	private final String path;
	private boolean fromAssets;
	private Parser<T> parser;
	private T result;
	private Bundle bundle;

	/**
	 * Its signature matches a root accessor such as Catalog.getRootAsCatalog.
	 */
	public interface Parser<T extends Table> {
		T parse(ByteBuffer buff);
	}

	public FbObjectLoadTask(String path, boolean fromAssets, Parser<T> parser) {
		this.path = path;
		this.fromAssets = fromAssets;
		this.parser = parser;
		bundle = new Bundle();
		setName("FbObjectLoadTask, path=" + path);
	}
	
	@Override
	protected void doStart() {
		long t = System.currentTimeMillis();
		InputStream inputStream = null;
		try {
			if (fromAssets) {
                inputStream = App.getInstance().getAssetManager().open(path);
			} else {
                inputStream = new FileInputStream(new File(path));
			}

			int size = inputStream.available();
			byte[] content = new byte[size];
			inputStream.read(content);
			T res = null;
			res = this.parser.parse(ByteBuffer.wrap(content));
			result = res;
		} catch (Exception e) {
			Logger.logSevere("doStart: error...\n" + e);
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		done();
	}
	
	public T getResult() {
		return result;
	}
	
	public void putFloat(String name, float v) {
		bundle.putFloat(name, v);
	}
	
	public Bundle getBundle() {
		return bundle;
	}
}
