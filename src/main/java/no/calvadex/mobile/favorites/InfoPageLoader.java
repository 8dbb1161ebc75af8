/*
 * Fetches the info page as a cached INFO_PAGE entry and stores its content as the private file
 * info.html. loadInBackground asks CacheServiceManager for the entry with the NORMAL_UPDATED
 * policy and passes writeInfoPage as the stream handler. writeInfoPage reads a JSON object whose
 * first value is a Base64 string, decodes it, writes the bytes and logs how long the write took.
 */
package no.calvadex.mobile.favorites;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.JsonReader;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.loader.AbstractLoaderCallbacks;
import no.calvadex.mobile.request.callback.RequestCallback;
import no.calvadex.mobile.util.Logger;

public final class InfoPageLoader extends AbstractLoaderCallbacks<CachedData> {

	// 13 is the loader id
	public InfoPageLoader(ContextManagerProvider contextManagerProvider1,
			RequestCallback callback1) {
		super(contextManagerProvider1, 13, callback1);
	}

	@Override
	public final Holder<CachedData> loadInBackground(Bundle bundle) {
		// The bundle is ignored and the fetch policy is fixed, so every load of this page behaves
		// the same.
		return CacheServiceManager.getCache(context, new CacheKey(CachedData.DataType.INFO_PAGE, CacheServiceManager.FetchPolicy.NORMAL_UPDATED), is -> writeInfoPage(is));
	}

	private void writeInfoPage(InputStream is) {
		JsonReader r = null;
		try {
			r = new JsonReader(new InputStreamReader(new BufferedInputStream(is, 8192), "UTF-8"));
			r.beginObject();
			// Only the first field is read, whatever its name; any later fields are left unread.
			r.nextName();
			// Base64.DEFAULT accepts padded input that may contain line breaks.
			byte[] content = Base64.decode(r.nextString(), Base64.DEFAULT);
			long start = SystemClock.elapsedRealtime();
			// MODE_PRIVATE replaces any earlier info.html rather than appending to it.
			FileOutputStream fileout=context.openFileOutput("info.html", Context.MODE_PRIVATE);
			try {
				fileout.write(content);
			} finally {
				fileout.close();
			}
			Logger.logInfo("InfoPageFileUtils", "Info-page written in " + (SystemClock.elapsedRealtime() - start) + "ms");
		} catch (Exception e) {
			// AppExceptions pass through unchanged; any other failure, such as malformed JSON, bad
			// Base64 or an I/O error, becomes a CodeException with code 5013.
			throw e instanceof AppException ? (AppException) e : new CodeException(e, 5013);
		} finally {
			// Closing the JsonReader also closes the wrapped streams; close errors are dropped so
			// they cannot hide an exception from the try block.
			try {
				if (r != null) {
					r.close();
				}
			} catch (IOException ignored) {
			}
		}
	}
}
