// Stand-in for the app's servers, which can't be reached here: the deals feed, app lookup and
// search, the watchlist server, the in-house ad server and the ad settings server, all on one
// port of 127.0.0.1 and answered from the data files in stubs/data (apps.json, ad.json,
// ad_settings.json). The app reaches it through the paidappsfree.server setting (see README).
// Run alone: java -cp <gson jar> stubs/server/stubserver/StubServer.java [port] [data dir]
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class StubServer
{
    static final int PAGE_SIZE = 32;

    private final Path dataDir;
    private final HttpServer server;

    public StubServer(Path dataDir, int port) throws IOException
    {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pagf/v2/app1/", this::feed);
        server.createContext("/apps/lfao/watch", this::watch);
        server.createContext("/cpub/serve", this::ad);
        server.createContext("/cpub/page", this::adPage);
        server.createContext("/admob/settings", this::adSettings);
    }

    public StubServer start()
    {
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
    }

    /**
     * The value for the app's server setting.
     */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private JsonElement read(String file) throws IOException
    {
        return JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve(file)), StandardCharsets.UTF_8));
    }

    private JsonArray apps() throws IOException
    {
        return read("apps.json").getAsJsonArray();
    }

    /** The feed page from start, the search by query, or the app by p ({} when unknown). */
    private void feed(HttpExchange exchange) throws IOException
    {
        Map<String, List<String>> query = params(exchange.getRequestURI().getRawQuery());
        JsonArray apps = apps();
        JsonObject answer = new JsonObject();
        String path = exchange.getRequestURI().getPath();
        if(path.endsWith("/search"))
        {
            // The query's words, in order, anywhere in the name.
            StringBuilder pattern = new StringBuilder(".*");
            for(String word : first(query, "query").toLowerCase(Locale.US).trim().split("\\s+"))
                pattern.append(Pattern.quote(word)).append(".*");
            JsonArray found = new JsonArray();
            for(JsonElement app : apps)
                if(name(app).toLowerCase(Locale.US).matches(pattern.toString()))
                    found.add(app);
            answer.add("apps", found);
        }
        else if(path.endsWith("/app"))
        {
            for(JsonElement app : apps)
                if(pkg(app).equals(first(query, "p")))
                    answer.add("app", app);
        }
        else
        {
            int start = Integer.parseInt(first(query, "start"));
            JsonArray page = new JsonArray();
            for(int i = start; i < Math.min(apps.size(), start + PAGE_SIZE); i++)
                page.add(apps.get(i));
            answer.addProperty("total", apps.size());
            answer.add("apps", page);
        }
        send(exchange, "application/json", answer.toString());
    }

    /** The current state of each posted p[] package that the data holds. */
    private void watch(HttpExchange exchange) throws IOException
    {
        List<String> packages = body(exchange).getOrDefault("p[]", new ArrayList<>());
        JsonArray found = new JsonArray();
        for(JsonElement app : apps())
            if(packages.contains(pkg(app)))
                found.add(app);
        JsonObject answer = new JsonObject();
        answer.add("apps", found);
        send(exchange, "application/json", answer.toString());
    }

    /** The settings and the first ad whose package is not among the posted (Base64) p[]. */
    private void ad(HttpExchange exchange) throws IOException
    {
        List<String> skipped = new ArrayList<>();
        for(String encoded : body(exchange).getOrDefault("p[]", new ArrayList<>()))
            skipped.add(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
        JsonObject data = read("ad.json").getAsJsonObject();
        JsonObject answer = new JsonObject();
        answer.add("settings", data.get("settings"));
        for(JsonElement ad : data.getAsJsonArray("ads"))
        {
            if(!skipped.contains(pkg(ad)))
            {
                answer.add("ad", ad);
                break;
            }
        }
        send(exchange, "application/json", answer.toString());
    }

    /** The ad's page: a link to the store page of package p. */
    private void adPage(HttpExchange exchange) throws IOException
    {
        String pkg = first(params(exchange.getRequestURI().getRawQuery()), "p");
        send(exchange, "text/html", "<html><body><a href=\"market://details?id=" + pkg + "\">Install " + pkg + "</a></body></html>");
    }

    private void adSettings(HttpExchange exchange) throws IOException
    {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("data", read("ad_settings.json"));
        send(exchange, "application/json", answer.toString());
    }

    private static String name(JsonElement app)
    {
        return app.getAsJsonObject().get("name").getAsString();
    }

    private static String pkg(JsonElement app)
    {
        return app.getAsJsonObject().get("package").getAsString();
    }

    private static String first(Map<String, List<String>> params, String key)
    {
        List<String> values = params.get(key);
        return values == null ? "" : values.get(0);
    }

    private static Map<String, List<String>> body(HttpExchange exchange) throws IOException
    {
        return params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, List<String>> params(String encoded)
    {
        Map<String, List<String>> params = new HashMap<>();
        if(encoded == null || encoded.isEmpty())
            return params;
        for(String pair : encoded.split("&"))
        {
            String[] kv = pair.split("=", 2);
            params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        StubServer server = new StubServer(data, port).start();
        System.out.println("Stub server on " + server.url() + " (data: " + data.toAbsolutePath() + ")");
    }
}
