/*
 * Stand-in of the host platform (kd.bos): bills to JSON, in the data file's form.
 */
package kd.bos.servicehelper.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataFile;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] dataEntities, MainEntityType type) {
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        for (Object bill : dataEntities) {
            array.add(DataFile.toJson((DynamicObject) bill));
        }
        return array.toString();
    }
}
