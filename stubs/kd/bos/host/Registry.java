/*
 * Stand-in of the host platform (kd.bos): what runs for an operation, read from operations.json
 * in src/main/resources ("entity.opKey": validators, at most one service, or the target entity of
 * a push), and the conversion rules of pushes, read from convert-rules.json
 * ("source->target": target field = source field, "@" meaning the source bill itself, a quoted
 * 'text' a constant, and "@plugin" the class that completes the new bill).
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Registry {

    /** The plug-ins of one operation. */
    public static final class Entry {
        public final List<String> validators = new ArrayList<>();
        public String service;
        public String push;
    }

    private static final JsonObject OPERATIONS = read("operations.json");
    private static final JsonObject RULES = read("convert-rules.json");

    private Registry() {
    }

    /** The operation's plug-ins; null when nothing is registered on it. */
    public static Entry operation(String entityName, String opKey) {
        JsonElement json = OPERATIONS.get(entityName + "." + opKey);
        if (json == null) {
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        Entry entry = new Entry();
        if (object.has("validators")) {
            object.getAsJsonArray("validators").forEach(v -> entry.validators.add(v.getAsString()));
        }
        entry.service = object.has("service") ? object.get("service").getAsString() : null;
        entry.push = object.has("push") ? object.get("push").getAsString() : null;
        return entry;
    }

    /** The conversion rule's field pairs, target field to source field; empty when there is none. */
    public static Map<String, String> rule(String sourceEntity, String targetEntity) {
        Map<String, String> pairs = new LinkedHashMap<>();
        JsonElement json = RULES.get(sourceEntity + "->" + targetEntity);
        if (json != null) {
            json.getAsJsonObject().entrySet().forEach(e -> pairs.put(e.getKey(), e.getValue().getAsString()));
        }
        return pairs;
    }

    private static JsonObject read(String resource) {
        try (InputStream in = Registry.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }
}
