/*
 * Retrofit description of the Foreca endpoints: tile images addressed by zoom, x, y, a time string
 * and an image id; the capabilities listing; and token authorization. The first two take the
 * Authorization header value the web client builds from its token.
 */
package yo.radar.foreca.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import okhttp3.ResponseBody;

import yo.radar.foreca.model.ForecaCapabilities;
import yo.radar.foreca.model.ForecaToken;

public interface ForecaApi {

	/**
	 * Streaming keeps Retrofit from buffering the image body before the caller reads its bytes.
	 */
	@GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
	@Streaming
	Call<ResponseBody>
	fetchTile(@Path("z") int z, @Path("x") int x, @Path("y") int y, @Path("time") String time,
			  @Path("id") int id, @Header("Authorization") String token);

	@GET("api/v1/capabilities")
	Call<ForecaCapabilities> fetchCapabilities(@Header("Authorization") String token);

	@POST("authorize/token")
	Call<ForecaToken> authorize(@Query("user") String tileUrl,
			@Query("password") String legendUrl);

}
