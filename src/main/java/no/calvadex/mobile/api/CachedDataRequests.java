/*
 * Refreshes one cache entry from its data type's endpoint. Stateful types send the stored version
 * as a Version header and treat server code 140 as "no new version"; other types go to
 * fetchIfVersionChanged, which compares the Version response header itself. Both paths set the
 * cache's expiration, version and, for language-specific types, language from the response
 * headers. The body is then either read by the given StreamParser or stored as a string through
 * JsonCachedData.setJson.
 */
package no.calvadex.mobile.api;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.Date;

import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;
import no.calvadex.mobile.model.cache.products.StreamParser;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

public final class CachedDataRequests {

	public static Holder<Void> fetchCachedData(final ClientInfo clientInfo,
	                                           final CachedData.DataType dataType,
	                                           final CachedData cachedData,
	                                           final StreamParser parser) {
		if (!dataType.stateful) return fetchIfVersionChanged(clientInfo, dataType, cachedData, parser);

		// Persistent types store the body through setJson, so their cache must be a JsonCachedData
		// before any request is made.
		if (dataType.persistent && !(cachedData instanceof JsonCachedData))
			throw new IllegalArgumentException("cache must be of type CachedDataString if cache contains data");

		RestClient client = new StringRestClient(clientInfo, dataType.endpoint) {
			// Cleared when the server answers 140, then returned as the shouldParseBody result.
			private boolean updateCache = true;

			@Override
			protected AppServerException createErrorForCode(int errorCode) {
				if (errorCode == 140) {
					Logger.logInfo("CC", "No new version of " + dataType + " found. Keeping cache.");
					updateCache = false;
					// The 140 answer is reported to the base class as code 100 instead.
					return super.createErrorForCode(100);
				} else {
					return super.createErrorForCode(errorCode);
				}
			}

			@Override
			protected boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
				// The header holds seconds and is turned into milliseconds. For example, a header
				// of 60 becomes 60000 ms, which is in the past, so expiration is set to now plus
				// 1000 ms; a missing header behaves the same way.
				long expDate = headers.containsKey("ExpirationDate")
						? Long.parseLong(headers.get("ExpirationDate")) * 1000
						: 0;
				cachedData.expiration = expDate < System.currentTimeMillis()
						? System.currentTimeMillis() + 1000
						: expDate;

				//noinspection ConstantConditions
				Logger.logInfo("CC", "Setting expiration date for cache " + dataType + " to " +
						new Date(cachedData.expiration));

				// Assigned even when the header is absent, in which case the version becomes null.
				cachedData.version = headers.get("Version");
				if (dataType.languageSpecific)
					cachedData.language = Locales.getCurrentLanguage();

				return updateCache;
			}

			@Override
			protected void readResponse(InputStream reader) {
				if (parser == null) {
					super.readResponse(reader);
				} else {
					parser.parseStream(reader);
				}
			}

			@Override
			protected void parseResponse(final String json) {
				((JsonCachedData) cachedData).setJson(json);
			}
		};

		// The stored version is sent only while it belongs to the current language, so after a
		// language change the request carries no Version header.
		boolean isLanguageSame = cachedData.matchesLanguage();

		if (!TextUtils.isEmpty(cachedData.version) && isLanguageSame)
			client.addHeader("Version", cachedData.version);

		client.sendToServer(RestClient.HttpMethod.GET);
		Thread.yield();

		return new Holder<>((Void) null, dataType.endpoint);
	}

	private static Holder<Void> fetchIfVersionChanged(
			final ClientInfo clientInfo,
			final CachedData.DataType dataType,
			final CachedData cachedData,
			final StreamParser parser) {

		if (dataType.persistent && !(cachedData instanceof JsonCachedData))
			throw new IllegalArgumentException("cache must be of type CachedDataString if cache contains data");

		RestClient client = new StringRestClient(clientInfo, dataType.endpoint) {
			@Override
			protected boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
				long expDate = headers.containsKey("ExpirationDate")
						? Long.parseLong(headers.get("ExpirationDate")) * 1000
						: 0;
				cachedData.expiration = expDate < System.currentTimeMillis()
						? System.currentTimeMillis() + 1000
						: expDate;
				if (dataType.languageSpecific)
					cachedData.language = Locales.getCurrentLanguage();

				String version = headers.get("Version");

				// cachedData.version must not be null here. A missing header makes
				// equalsIgnoreCase return false, and the version is then stored as "-1".
				if (cachedData.version.equalsIgnoreCase(version)) {
					Logger.logInfo("CC", "No new version of " + dataType + " found. Keeping cache.");
					return false;
				} else {
					cachedData.version = version == null ? "-1" : version;
				}

				// With a new version, the result is true only when the body has a destination: a
				// persistent JsonCachedData or a parser.
				return dataType.persistent || parser != null;
			}

			@Override
			protected void readResponse(InputStream reader) {
				if (parser == null) {
					super.readResponse(reader);
				} else {
					parser.parseStream(reader);
				}
			}

			@Override
			protected void parseResponse(final String json) {
				((JsonCachedData) cachedData).setJson(json);
			}
		};

		client.sendToServer(RestClient.HttpMethod.GET);
		Thread.yield();
		return new Holder<>((Void) null, dataType.endpoint);
	}
}
