/*
 * Stand-in for the radar tile servers, which can't be had: the Foreca map API (token, capabilities,
 * tiles; the base URL the radar gets as extra_base_url), the NOAA nowCOAST radar export and the
 * Environment Canada GeoMet WMS (the hosts MapUrls names). Part of LocalServer: its handler passes
 * requests here and its proxy routing sends the HOSTS here. Tokens are issued to any request that
 * carries the user and password parameters and hold until the server is restarted; capabilities list
 * times around the present moment; every
 * tile is a PNG drawn from its own bounds and time: bands of rain (snow north of 55 degrees) moving east
 * with time.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public final class RadarTiles {
    /** Hosts of the radar image services that the code names; LocalServer routes them here. */
    public static final String[] HOSTS = {"nowcoast.noaa.gov", "geo.weather.gc.ca"};
    private static final double EXTENT = 20037508.34789244;
    private static final long MINUTE = 60000L;
    /** Foreca image ids (RadarSource type ids) and the step of their times in minutes. */
    private static final int[][] IMAGES = {{1, 60}, {5, 15}, {10, 15}, {20, 15}, {21, 15}, {22, 15}};
    private static final int MIN_ZOOM = 3;
    private static final int MAX_ZOOM = 10;
    private static final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

    private RadarTiles() {
    }

    public static boolean routes(String host) {
        for (String h : HOSTS) if (h.equalsIgnoreCase(host)) return true;
        return false;
    }

    /** Answers a radar request; false when the request is not one of the radar servers'. */
    public static boolean handle(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        if (host != null && host.startsWith("nowcoast.")) {
            // bbox=minX,minY,maxX,maxY (metres), time=start,end (epoch ms)
            double[] b = bbox(q.get("bbox"));
            String time = q.get("time");
            if (b == null || time == null) return sendText(ex, 400, "bad bbox or time");
            sendPng(ex, draw(b, Long.parseLong(time.split(",")[0].trim())));
            return true;
        }
        if (host != null && host.startsWith("geo.weather.gc.ca")) {
            // Only BBOX and TIME are read, so WIDTH, HEIGHT, LAYERS and FORMAT are ignored and the
            // PNG is always 256 by 256. A WMS GetMap answer follows the requested width and height
            // instead.
            double[] b = bbox(q.get("BBOX"));
            Long time = parse(q.get("TIME"), "yyyy-MM-dd'T'HH:mm'Z'");
            if (b == null || time == null) return sendText(ex, 400, "bad BBOX or TIME");
            sendPng(ex, draw(b, time));
            return true;
        }
        if (path.endsWith("/authorize/token")) {
            if (q.get("user") == null || q.get("password") == null) return sendText(ex, 401, "{\"error\":\"invalid_client\"}");
            String token = Integer.toHexString((q.get("user") + ":" + q.get("password") + ":" + System.nanoTime()).hashCode());
            tokens.add(session(ex) + token);
            // The reply says expires_in 3600, so a real bearer token would lapse after an hour.
            // Here the token never lapses: it stays valid for as long as the issuing server
            // instance lives.
            return sendText(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
        }
        boolean caps = path.endsWith("/api/v1/capabilities");
        int tile = path.indexOf("/api/v1/image/tile/");
        if (!caps && tile == -1) return false;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(session(ex) + auth.substring(7))) {
            return sendText(ex, 401, "{\"error\":\"invalid_token\"}");
        }
        if (caps) return sendText(ex, 200, capabilities(System.currentTimeMillis()));
        // .../api/v1/image/tile/{z}/{x}/{y}/{time}/{id}
        String[] p = path.substring(tile + "/api/v1/image/tile/".length()).split("/");
        Long time = p.length == 5 ? parse(p[3].replace("%3A", ":"), "yyyy-MM-dd'T'HH:mm:ss'Z'") : null;
        if (time == null) return sendText(ex, 400, "bad tile path");
        int z = Integer.parseInt(p[0]), x = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]);
        if (z < MIN_ZOOM || z > MAX_ZOOM || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) return sendText(ex, 400, "tile out of range");
        double size = 2 * EXTENT / (1 << z);
        sendPng(ex, draw(new double[]{-EXTENT + x * size, EXTENT - (y + 1) * size, -EXTENT + (x + 1) * size, EXTENT - y * size}, time));
        return true;
    }

    /** Tokens belong to the server instance that issued them. */
    private static String session(HttpExchange ex) {
        return System.identityHashCode(ex.getHttpContext().getServer()) + ":";
    }

    /** Each image lists 4 hours back and 6 hours ahead at its step; "current" is the last time not after now. */
    static String capabilities(long now) {
        StringBuilder b = new StringBuilder("{\"images\":[");
        for (int i = 0; i < IMAGES.length; i++) {
            long step = IMAGES[i][1] * MINUTE;
            long current = now / step * step;
            int back = (int) (4 * 60 * MINUTE / step);
            int ahead = (int) (6 * 60 * MINUTE / step);
            if (i > 0) b.append(",");
            b.append("{\"id\":").append(IMAGES[i][0]).append(",\"extent\":{\"minZoom\":").append(MIN_ZOOM)
                    .append(",\"maxZoom\":").append(MAX_ZOOM).append("},\"times\":{\"available\":[");
            for (int k = -back; k <= ahead; k++) {
                if (k > -back) b.append(",");
                b.append("\"").append(LocalServer.iso(current + k * step)).append("\"");
            }
            b.append("],\"current\":").append(back).append("}}");
        }
        return b.append("]}").toString();
    }

    /** A 256 px image of the bounds (Web Mercator metres minX,minY,maxX,maxY) at the time, in 4 px cells. */
    static byte[] draw(double[] bbox, long time) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        double phase = 2 * Math.PI * (time % (6 * 60 * MINUTE)) / (6 * 60 * MINUTE);
        for (int py = 0; py < 256; py += 4) {
            for (int px = 0; px < 256; px += 4) {
                double mx = bbox[0] + (px + 2) / 256.0 * (bbox[2] - bbox[0]);
                double my = bbox[3] - (py + 2) / 256.0 * (bbox[3] - bbox[1]);
                double lon = mx / EXTENT * 180;
                double lat = Math.toDegrees(Math.atan(Math.sinh(my / EXTENT * Math.PI)));
                double v = Math.sin(Math.toRadians(lon) * 12 - phase) * Math.cos(Math.toRadians(lat) * 9 + phase / 2);
                if (v < 0.3) continue;
                int alpha = (int) (90 + 150 * (v - 0.3) / 0.7);
                g.setColor(lat > 55 ? new Color(230, 230, 255, alpha) : new Color(40, 120, 255, alpha));
                g.fillRect(px, py, 4, 4);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static double[] bbox(String s) {
        if (s == null) return null;
        String[] f = s.split(",");
        if (f.length != 4) return null;
        double[] b = new double[4];
        for (int i = 0; i < 4; i++) b[i] = Double.parseDouble(f[i]);
        return b;
    }

    private static Long parse(String s, String pattern) {
        if (s == null) return null;
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(s).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private static void sendPng(HttpExchange ex, byte[] png) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(png);
        }
    }

    private static boolean sendText(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
        return true;
    }
}
