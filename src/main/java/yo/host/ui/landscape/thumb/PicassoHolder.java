/*
 * Holds a single process-wide Picasso; install must run before getInstance, which otherwise
 * returns null, and each install replaces the previous holder.
 */
package yo.host.ui.landscape.thumb;

import com.squareup.picasso.Picasso;

public class PicassoHolder {
    private static PicassoHolder instance;

    public static PicassoHolder getInstance() {
        return instance;
    }

    public static void install(Picasso picasso) {
        instance = new PicassoHolder(picasso);
    }

    private final Picasso picasso;

    private PicassoHolder(Picasso picasso) {
        this.picasso = picasso;
    }

    public Picasso getPicasso() {
        return picasso;
    }
}
