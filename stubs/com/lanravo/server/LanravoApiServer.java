// Stand-in for the Lanravo API server: a small working server on 127.0.0.1, on a port chosen at
// start, serving the two endpoints of ProgressionApi. It holds the key definitions that it is
// given, as a game's developer sets them up on the real service, answers gets of those keys and
// stores their updated values with the time. An unknown namespace or key is answered 422 with
// {"errors":[{"message":..,"param":..}]}.
package com.lanravo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class LanravoApiServer
{
    private static final String PATH = "/progression/";

    private final Map<String, Map<String, JsonObject>> namespaces = new HashMap<>();
    private HttpServer server;

    /**
     * Defines a key with its starting value; its date_updated stays empty until it is updated.
     *
     * @param meta the text of a JSON object
     */
    public synchronized LanravoApiServer define(String namespace, String key, String type, String displayName,
                                                String meta, String value)
    {
        final JsonObject entry = new JsonObject();
        entry.addProperty("developer_value", value);
        entry.addProperty("developer_value_type", type);
        entry.addProperty("date_updated", "");
        entry.addProperty("display_name", displayName);
        entry.add("meta", JsonParser.parseString(meta));
        namespaces.computeIfAbsent(namespace, n -> new HashMap<>()).put(key, entry);
        return this;
    }

    /**
     * @return the base URL to give the SDK
     */
    public String start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        final String namespace = exchange.getRequestURI().getPath().substring(PATH.length());
        final Map<String, JsonObject> keys = namespaces.get(namespace);
        final JsonObject answer;
        if (keys == null)
            answer = error("Unknown namespace", namespace);
        else if ("PUT".equals(exchange.getRequestMethod()))
            answer = update(keys, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        else
            answer = get(namespace, keys, exchange.getRequestURI().getRawQuery());

        final byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.has("errors") ? 422 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** The keys query holds comma-separated keys, each encoded on its own. */
    private JsonObject get(String namespace, Map<String, JsonObject> keys, String query)
    {
        final JsonObject payload = new JsonObject();
        for (String param : query == null ? new String[0] : query.split("&"))
        {
            if (!param.startsWith("keys="))
                continue;
            for (String encodedKey : param.substring("keys=".length()).split(",", -1))
            {
                final String key = URLDecoder.decode(encodedKey, StandardCharsets.UTF_8);
                if (!keys.containsKey(key))
                    return error("Unknown key", key);
                payload.add(key, keys.get(key).deepCopy());
            }
        }
        final JsonObject answer = new JsonObject();
        answer.addProperty("key_namespace", namespace);
        answer.add("payload", payload);
        return answer;
    }

    /** Stores every value of the form body, or none when one key is unknown. */
    private JsonObject update(Map<String, JsonObject> keys, String form)
    {
        final Map<String, String> values = new HashMap<>();
        for (String field : form.isEmpty() ? new String[0] : form.split("&"))
        {
            final String[] pair = field.split("=", 2);
            final String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
            if (!keys.containsKey(key))
                return error("Unknown key", key);
            values.put(key, pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String now = format.format(new Date());
        for (Map.Entry<String, String> value : values.entrySet())
        {
            keys.get(value.getKey()).addProperty("developer_value", value.getValue());
            keys.get(value.getKey()).addProperty("date_updated", now);
        }
        return new JsonObject();
    }

    private static JsonObject error(String message, String param)
    {
        final JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("param", param);
        final JsonArray errors = new JsonArray();
        errors.add(error);
        final JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        return answer;
    }
}
