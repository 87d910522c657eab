/*
 * Holds the backend addresses and the default unit choice as constants, and turns them into a
 * service URI and asset URLs.
 */
package fi.fenrotec.nasty_race;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class Configs {
	public static final String SERVICE_URL = "http://www.backend.example/api/";
	public static final String SERVICE_BASE_URL = "http://www.backend.example/";
	public static final String ASSET_URL = "http://www.backend.example/";

	public static final boolean USES_SI_UNITS_BY_DEFAULT = true;

	public static final URI getServiceURI() {
		URI serviceURI = null;
		try {
			serviceURI = new URI(SERVICE_URL);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Null when SERVICE_URL fails to parse, after the stack trace is printed.
		return serviceURI;
	}

	public static final URL getServiceAssetURL(String assetpath)
			throws MalformedURLException {
		// Drops one leading slash, so "/img/a.png" becomes ASSET_URL + "img/a.png"; an empty
		// assetpath makes charAt(0) throw.
		if (assetpath.charAt(0) == '/')
			return new URL(ASSET_URL + assetpath.substring(1, assetpath.length()));
		return new URL(ASSET_URL + assetpath);
	}
}
