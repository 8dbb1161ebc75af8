/*
 * Keeps a Context and opens files from the app's bundled assets by relative path; each call
 * returns a new stream that the caller must close.
 */
package no.calvadex.mobile.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class AssetReader {
    private Context context;

    public AssetReader(Context context) {
        this.context = context;
    }

    public final InputStream openAsset(String filePath) throws IOException {
        return context.getResources().getAssets().open(filePath);
    }
}
