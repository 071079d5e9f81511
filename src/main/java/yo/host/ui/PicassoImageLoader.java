/*
 * Loads an image from a URL into an ImageView with Picasso. It scales the image to the view and
 * shows a resource placeholder until the download completes. Success and failure are only logged.
 */
package yo.host.ui;

import android.content.Context;
import android.support.annotation.MainThread;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import rs.lib.Logger;

public class PicassoImageLoader {
    @MainThread
    public static void loadImage(Context context, String url, int setPlaceholderResId, ImageView imageView) {
        Picasso picasso = Picasso.with(context);
        RequestCreator requestCreator = picasso.load(url);
        // fit scales to the view's measured size, so Picasso waits until the view has been laid
        // out before decoding.
        requestCreator.fit();
        requestCreator.placeholder(setPlaceholderResId);
        requestCreator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                Logger.log("loadWithPicasso(), onSuccess()");
            }

            @Override
            public void onError() {
                Logger.logSevere("loadWithPicasso(), image loading, onError()");
            }
        });
    }
}
