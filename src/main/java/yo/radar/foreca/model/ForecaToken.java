/*
 * Holds the access token and its lifetime in seconds from the authorize reply, plus two values the
 * web client fills in: the local issue time in milliseconds and the Bearer header.
 */
package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

public class ForecaToken {
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("expires_in")
	public int expiresIn;
	public long issuedAt;
	private String authHeader;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAuthHeader(String authHeader) {
		this.authHeader = authHeader;
	}

	public String getAuthHeader() {
		return authHeader;
	}
}
