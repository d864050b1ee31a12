/*
 * Stand-in of the host platform (kd.bos): the data file, read into the store and written back.
 * {"cim_finsubscribe": [ {bill}, ... ], ..., "links": [ {"source": ref, "target": ref} ]}; in a
 * bill, {"entity": "...", "id": N} is a reference, an array of objects is an entry, a yyyy-MM-dd
 * string is a date and a number with a fraction is a decimal.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DataFile {

    private DataFile() {
    }

    /** Reads the file into the store: its bills as they are, with their ids, and its links. */
    public static void load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            load(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    public static void load(JsonObject data) {
        Store store = Store.get();
        List<DynamicObject> bills = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entity : data.entrySet()) {
            if (!"links".equals(entity.getKey())) {
                for (JsonElement element : entity.getValue().getAsJsonArray()) {
                    DynamicObject bill = toBill(entity.getKey(), element.getAsJsonObject());
                    store.reserveIds(maxId(bill));
                    bills.add(bill);
                }
            }
        }
        bills.forEach(store::save);
        if (data.has("links")) {
            for (JsonElement element : data.getAsJsonArray("links")) {
                JsonObject source = element.getAsJsonObject().getAsJsonObject("source");
                JsonObject target = element.getAsJsonObject().getAsJsonObject("target");
                store.addLink(source.get("entity").getAsString(), source.get("id").getAsLong(), target.get("entity").getAsString(), target.get("id").getAsLong());
            }
        }
    }

    private static long maxId(DynamicObject bill) {
        long max = bill.getLong("id");
        for (Object value : bill.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    max = Math.max(max, row.getLong("id"));
                }
            }
        }
        return max;
    }

    private static DynamicObject toBill(String entityName, JsonObject json) {
        DynamicObject bill = new DynamicObject(entityName);
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            bill.set(field.getKey(), toValue(field.getKey(), field.getValue()));
        }
        return bill;
    }

    private static Object toValue(String name, JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            for (JsonElement row : json.getAsJsonArray()) {
                rows.add(toBill(name, row.getAsJsonObject()));
            }
            return rows;
        }
        if (json.isJsonObject()) {
            JsonObject ref = json.getAsJsonObject();
            DynamicObject reference = new DynamicObject(ref.get("entity").getAsString());
            reference.set("id", ref.get("id").getAsLong());
            return reference;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            return number.scale() > 0 || primitive.getAsString().contains(".") ? number : (Object) number.longValueExact();
        }
        String text = primitive.getAsString();
        return text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? DynamicObject.toDate(text) : text;
    }

    /** A bill in the data file's form. */
    public static JsonObject toJson(DynamicObject bill) {
        JsonObject json = new JsonObject();
        bill.getValues().forEach((name, value) -> json.add(name, toJson(value)));
        return json;
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof DynamicObjectCollection) {
            JsonArray rows = new JsonArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            JsonObject json = new JsonObject();
            json.addProperty("entity", ref.getDataEntityType().getName());
            json.add("id", toJson(ref.getPkValue()));
            return json;
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return new JsonPrimitive(text.endsWith(" 00:00:00") ? text.substring(0, 10) : text);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    /** Every stored bill and link, as a data file. */
    public static String dump() {
        Store store = Store.get();
        JsonObject data = new JsonObject();
        for (String entityName : store.entityNames()) {
            JsonArray bills = new JsonArray();
            store.loadAll(entityName).forEach(bill -> bills.add(toJson(bill)));
            data.add(entityName, bills);
        }
        JsonArray links = new JsonArray();
        for (Store.Link link : store.links()) {
            JsonObject json = new JsonObject();
            json.add("source", ref(link.sourceEntity, link.sourceId));
            json.add("target", ref(link.targetEntity, link.targetId));
            links.add(json);
        }
        data.add("links", links);
        return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(data);
    }

    private static JsonObject ref(String entityName, long id) {
        JsonObject json = new JsonObject();
        json.addProperty("entity", entityName);
        json.addProperty("id", id);
        return json;
    }
}
