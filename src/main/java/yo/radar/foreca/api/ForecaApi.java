package yo.radar.foreca.api;

import e.b.f_2;
import e.b.i;
import e.b.o;
import e.b.s;
import e.b.t;
import e.b.w;

import okhttp3.ResponseBody;

import yo.radar.foreca.model.ForecaCapabilities;
import yo.radar.foreca.model.ForecaToken;

public interface ForecaApi {

	/**
	 * Tile path takes zoom, x, y, the UTC time string and the image id; the body is streamed.
	 */
	@f_2(a = "api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
	@w
	e.b_2<ResponseBody>
	fetchTile(@s(a = "z") int z, @s(a = "x") int x, @s(a = "y") int y, @s(a = "time") String time,
			  @s(a = "id") int id, @i(a = "Authorization") String token);

	@f_2(a = "api/v1/capabilities")
	e.b_2<ForecaCapabilities> fetchCapabilities(@i(a = "Authorization") String token);

	/**
	 * The tile and legend URLs are sent as the user and password query parameters.
	 */
	@o(a = "authorize/token")
	e.b_2<ForecaToken> authorize(@t(a = "user") String tileUrl,
			@t(a = "password") String legendUrl);

}
