/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.tm.domain.servers;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * OAuth 1.0a (RFC 5849) credentials that sign each request with RSA-SHA1.
 */
public class OAuth1aCredentials implements Credentials {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String consumerKey;
	private final String token;
	private final PrivateKey privateKey;

	public OAuth1aCredentials(String consumerKey, String token, PrivateKey privateKey) {
		this.consumerKey = consumerKey;
		this.token = token;
		this.privateKey = privateKey;
	}

	@Override
	public AuthenticationProtocol getImplementedProtocol() {
		return AuthenticationProtocol.OAUTH_1A;
	}

	/**
	 * The Authorization header for one request: the oauth parameters and their RSA-SHA1 signature
	 * of the method, the url and the url's query parameters (RFC 5849, section 3.4).
	 */
	public String createAuthorizationHeader(String url, String method) {
		Map<String, String> oauth = new LinkedHashMap<>();
		oauth.put("oauth_consumer_key", consumerKey);
		oauth.put("oauth_token", token);
		oauth.put("oauth_signature_method", "RSA-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
		oauth.put("oauth_version", "1.0");

		// Parameters are compared encoded, by name and then by value (section 3.4.1.3.2).
		List<String[]> params = new ArrayList<>();
		oauth.forEach((name, value) -> params.add(new String[] { encode(name), encode(value) }));
		URI uri = URI.create(url);
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					String name = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					params.add(new String[] { encode(decode(name)), encode(decode(value)) });
				}
			}
		}
		params.sort(Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]));
		StringBuilder normalized = new StringBuilder();
		for (String[] param : params) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(param[0]).append('=').append(param[1]);
		}

		// Base string URI: scheme and host in lower case, the port only when not the default one.
		String scheme = uri.getScheme().toLowerCase();
		int port = uri.getPort();
		boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
		String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		String baseUri = scheme + "://" + uri.getHost().toLowerCase() + (defaultPort ? "" : ":" + port) + path;
		String baseString = method.toUpperCase() + "&" + encode(baseUri) + "&" + encode(normalized.toString());

		oauth.put("oauth_signature", sign(baseString));
		StringBuilder header = new StringBuilder("OAuth ");
		oauth.forEach((name, value) -> header.append(header.length() == 6 ? "" : ", ")
				.append(encode(name)).append("=\"").append(encode(value)).append('"'));
		return header.toString();
	}

	private String sign(String baseString) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(privateKey);
			signature.update(baseString.getBytes(StandardCharsets.US_ASCII));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/**
	 * RFC 3986 percent-encoding of the UTF-8 bytes: only letters, digits and "-._~" stay as they are.
	 */
	private static String encode(String text) {
		StringBuilder encoded = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
				encoded.append(c);
			} else {
				encoded.append(String.format("%%%02X", (int) c));
			}
		}
		return encoded.toString();
	}
}
