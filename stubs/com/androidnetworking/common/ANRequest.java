// Replacement for Fast Android Networking's ANRequest (com.androidnetworking, not served):
// runs a GET on okhttp3 off the main thread, either saving the body to a file
// with progress or decoding it as a bitmap. Callbacks come on the main thread, or on the executor given.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
	private static final ExecutorService ourPool = Executors.newCachedThreadPool();
	private static final Set<ANRequest> ourRunning = ConcurrentHashMap.newKeySet();
	private static final Handler ourMain = new Handler(Looper.getMainLooper());

	private final String myUrl;
	private final Map<String, String> myHeaders;
	private final String myDirPath;
	private final String myFileName;
	private final Executor myExecutor;
	private volatile DownloadProgressListener myProgressListener;
	private volatile boolean myCancelled;
	private volatile Call myCall;

	public static class GetRequestBuilder {
		private final String myUrl;
		private Executor myExecutor;

		public GetRequestBuilder(String url) {
			myUrl = url;
		}

		public GetRequestBuilder setExecutor(Executor executor) {
			myExecutor = executor;
			return this;
		}

		public ANRequest build() {
			return new ANRequest(myUrl, new HashMap<String, String>(), null, null, myExecutor);
		}
	}

	public static class DownloadBuilder {
		private final String myUrl;
		private final String myDirPath;
		private final String myFileName;
		private final Map<String, String> myHeaders = new HashMap<String, String>();

		public DownloadBuilder(String url, String dirPath, String fileName) {
			myUrl = url;
			myDirPath = dirPath;
			myFileName = fileName;
		}

		/**
		 * The tag is dropped here; the library keeps it so that requests can be cancelled by tag.
		 */
		public DownloadBuilder setTag(Object tag) {
			return this;
		}

		public DownloadBuilder setPriority(Priority priority) {
			return this;
		}

		public DownloadBuilder addHeaders(String key, String value) {
			myHeaders.put(key, value);
			return this;
		}

		public ANRequest build() {
			return new ANRequest(myUrl, myHeaders, myDirPath, myFileName, null);
		}
	}

	private ANRequest(String url, Map<String, String> headers, String dirPath, String fileName, Executor executor) {
		myUrl = url;
		myHeaders = headers;
		myDirPath = dirPath;
		myFileName = fileName;
		myExecutor = executor;
	}

	public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
		myProgressListener = listener;
		return this;
	}

	public void startDownload(final DownloadListener listener) {
		run(new Body() {
			public void handle(Response response) throws IOException {
				File file = new File(myDirPath, myFileName);
				long total = response.body().contentLength();
				long done = 0;
				byte[] buffer = new byte[8192];
				InputStream in = response.body().byteStream();
				OutputStream out = new FileOutputStream(file);
				try {
					for (int n; (n = in.read(buffer)) != -1; ) {
						if (myCancelled) return;
						out.write(buffer, 0, n);
						done += n;
						final long fdone = done, ftotal = total;
						deliver(new Runnable() {
							public void run() {
								DownloadProgressListener l = myProgressListener;
								if (l != null) l.onProgress(fdone, ftotal);
							}
						});
					}
				} finally {
					out.close();
					in.close();
				}
				deliver(new Runnable() {
					public void run() {
						listener.onDownloadComplete();
					}
				});
			}

			public void fail(final ANError error) {
				deliver(new Runnable() {
					public void run() {
						listener.onError(error);
					}
				});
			}
		});
	}

	public void getAsBitmap(final BitmapRequestListener listener) {
		run(new Body() {
			public void handle(Response response) throws IOException {
				final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
				if (bitmap == null) {
					fail(new ANError("parseError", 0, response));
					return;
				}
				deliver(new Runnable() {
					public void run() {
						listener.onResponse(bitmap);
					}
				});
			}

			public void fail(final ANError error) {
				deliver(new Runnable() {
					public void run() {
						listener.onError(error);
					}
				});
			}
		});
	}

	public void cancel(boolean forceCancel) {
		myCancelled = true;
		Call call = myCall;
		if (call != null) call.cancel();
		ourRunning.remove(this);
	}

	public void destroy() {
		myProgressListener = null;
	}

	public static void cancelAllRequests() {
		for (ANRequest r : ourRunning) r.cancel(true);
	}

	private interface Body {
		void handle(Response response) throws IOException;

		void fail(ANError error);
	}

	private void run(final Body body) {
		ourRunning.add(this);
		ourPool.execute(new Runnable() {
			public void run() {
				Request.Builder b = new Request.Builder().url(myUrl);
				for (Map.Entry<String, String> h : myHeaders.entrySet()) b.addHeader(h.getKey(), h.getValue());
				try {
					myCall = AndroidNetworking.getClient().newCall(b.build());
					Response response = myCall.execute();
					try {
						if (myCancelled) return;
						if (!response.isSuccessful()) body.fail(new ANError("responseFromServerError", response.code(), response));
						else body.handle(response);
					} finally {
						response.close();
					}
				} catch (IOException e) {
					if (!myCancelled) body.fail(new ANError("connectionError", 0, null));
				} finally {
					ourRunning.remove(ANRequest.this);
				}
			}
		});
	}

	private void deliver(final Runnable r) {
		Runnable guarded = new Runnable() {
			public void run() {
				if (!myCancelled) r.run();
			}
		};
		if (myExecutor != null) myExecutor.execute(guarded);
		else ourMain.post(guarded);
	}
}
