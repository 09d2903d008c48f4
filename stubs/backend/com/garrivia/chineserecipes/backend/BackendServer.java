// Stand-in for the app's backend (which cannot be had), answering from stubs/backend/backend-data.json.
package com.garrivia.chineserecipes.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Dispatches on the query parameters the app appends itself (type=, page=, followCat, onboarding=,
 * bannerlocation=), never on the request path; only the images it serves under /img/ are found by path.
 */
public class BackendServer {
    public static final String DATA_FILE = "stubs/backend/backend-data.json";

    /** Path and query of every request, as received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Ids sent with type=register and not since sent with type=unregister. */
    public final Set<String> registered = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** Category keys currently followed (through followCat). */
    public final Set<String> followed = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** The loaded data file; a test may change it before a request. */
    public JSONObject data;
    private HttpServer server;

    public static BackendServer start() {
        try {
            final BackendServer backend = new BackendServer();
            File file = new File(DATA_FILE);
            InputStream in = file.isFile() ? new FileInputStream(file)
                    : BackendServer.class.getResourceAsStream("/backend-data.json");
            if (in == null)
                throw new IOException(DATA_FILE + " not found from " + new File("").getAbsolutePath());
            try {
                backend.data = new JSONObject(new String(readAll(in), "UTF-8"));
            } finally {
                in.close();
            }
            backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            backend.server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    backend.handle(exchange);
                }
            });
            backend.server.start();
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        requests.add(uri);
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object reply;
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getRawPath(), params(uri));
            }
            if (reply == null) {
                status = 404;
                contentType = "text/plain; charset=utf-8";
                body = "not found".getBytes("UTF-8");
            } else if (reply instanceof byte[]) {
                contentType = "image/png";
                body = (byte[]) reply;
            } else {
                if (reply instanceof String)
                    contentType = "text/plain; charset=utf-8";
                body = reply.toString().replace("{base}", "http://" + address()).getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            contentType = "text/plain; charset=utf-8";
            body = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A JSONObject or String (text), byte[] (PNG), or null (404). */
    private Object answer(String path, Map<String, String> p) throws Exception {
        if (path.startsWith("/img/") && path.endsWith(".png"))
            return png(path.substring(5, path.length() - 4));
        // Checked before type=: these requests' base addresses may carry parameters of their own.
        if (p.containsKey("bannerlocation"))
            return new JSONObject().put("articles", data.getJSONArray("articles"))
                    .put("adImages", data.getJSONObject("adImages"));
        if (p.containsKey("followCat"))
            return follow(p.get("category"), !"false".equals(p.get("follow")));
        if (p.containsKey("onboarding"))
            return png("onboarding-" + p.get("onboarding"));
        String type = p.get("type");
        String page = p.get("page") == null ? "" : p.get("page");
        if ("home".equals(type))
            return home(p.get("hversion"));
        if ("recipes".equals(type)) {
            JSONArray ids = new JSONArray();
            for (String id : page.split(","))
                ids.put(id.trim());
            return new JSONObject().put("recipes", recipes(ids));
        }
        if ("category".equals(type))
            return category(page);
        if ("search".equals(type)) {
            String term = page.toLowerCase(Locale.ROOT);
            JSONArray all = data.getJSONArray("recipes"), found = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                if (r.optString("name").toLowerCase(Locale.ROOT).contains(term)
                        || r.optString("ingredients").toLowerCase(Locale.ROOT).contains(term))
                    found.put(r);
            }
            return new JSONObject().put("recipes", found);
        }
        if ("isLang".equals(type))
            return new JSONObject().put("languages", data.getJSONArray("languages"));
        if ("onboard".equals(type)) // no "onboarding" in the data: a reply without chips
            return new JSONObject().put("home", new JSONObject().putOpt("topChips", data.opt("onboarding")));
        if ("adcheck".equals(type))
            return new JSONObject().put("ads", data.getJSONObject("ads")).put("popinAd", data.getJSONObject("popinAd"));
        if (("register".equals(type) || "unregister".equals(type)) && p.get("regId") != null) {
            if ("register".equals(type))
                registered.add(p.get("regId"));
            else
                registered.remove(p.get("regId"));
            return "true";
        }
        return null;
    }

    /** Only the version when the app already has it (the app then keeps what it stored). */
    private JSONObject home(String hversion) throws JSONException {
        String version = data.getString("version");
        JSONObject reply = new JSONObject().put("version", version);
        if (version.equals(hversion))
            return reply;
        JSONObject home = data.getJSONObject("home");
        Set<String> ids = new LinkedHashSet<String>();
        reply.put("home", home)
                .put("category", homeCategories(home.optJSONArray("categories"), ids))
                .put("scategory", homeCategories(home.optJSONArray("scategories"), ids));
        return reply.put("recipelist", new JSONArray(ids));
    }

    private JSONArray homeCategories(JSONArray keys, Set<String> ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONObject c = data.getJSONObject("categories").optJSONObject(keys.getString(i));
            if (c == null)
                continue;
            JSONArray recipeIds = c.getJSONArray("recipes");
            StringBuilder csv = new StringBuilder();
            for (int j = 0; j < recipeIds.length(); j++) {
                csv.append(j == 0 ? "" : ",").append(recipeIds.getString(j));
                ids.add(recipeIds.getString(j));
            }
            out.put(new JSONObject().put("category", keys.getString(i)).put("name", c.getString("name"))
                    .put("recipes", csv.toString()));
        }
        return out;
    }

    /** The category page; moreDetails=1 asks for the same object, whose counts the page reads. */
    private JSONObject category(String key) throws JSONException {
        JSONObject c = data.getJSONObject("categories").optJSONObject(key);
        if (c == null)
            return null;
        JSONArray recipes = recipes(c.getJSONArray("recipes"));
        int favCount = 0;
        for (int i = 0; i < recipes.length(); i++) {
            try {
                favCount += Integer.parseInt(recipes.getJSONObject(i).optString("favCount", "0"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        JSONObject reply = new JSONObject().put("name", c.getString("name")).put("img", c.optString("img"))
                .put("recipes", recipes);
        if (c.has("topChips"))
            reply.put("topChips", c.getJSONArray("topChips"));
        return reply.put("likeCount", c.optInt("followers")).put("favCount", favCount);
    }

    /** The known recipes among ids, in that order. */
    private JSONArray recipes(JSONArray ids) throws JSONException {
        JSONArray all = data.getJSONArray("recipes"), out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            for (int j = 0; j < all.length(); j++) {
                if (all.getJSONObject(j).getString("id").equals(ids.getString(i))) {
                    out.put(all.getJSONObject(j));
                    break;
                }
            }
        }
        return out;
    }

    /** Follower counts move by one per change of the recorded state; no follow= means follow. */
    private String follow(String key, boolean follow) throws JSONException {
        JSONObject c = key == null ? null : data.getJSONObject("categories").optJSONObject(key);
        if (c == null)
            return "false";
        if (follow ? followed.add(key) : followed.remove(key))
            c.put("followers", c.optInt("followers") + (follow ? 1 : -1));
        return "true";
    }

    /** Every "name" or "name=value" after the first '?' or '&', URL-decoded; a later repeat wins. */
    private static Map<String, String> params(String uri) {
        Map<String, String> p = new HashMap<String, String>();
        String[] parts = uri.split("[?&]");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            String name = eq < 0 ? parts[i] : parts[i].substring(0, eq);
            String value = eq < 0 ? "" : parts[i].substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!name.isEmpty())
                p.put(name, value);
        }
        return p;
    }

    /** A small solid PNG whose colour comes from the name. */
    private static byte[] png(String name) throws IOException {
        int size = 48;
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
