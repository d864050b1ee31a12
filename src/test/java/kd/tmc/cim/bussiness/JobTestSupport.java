/*
 * Shared set-up of the job tests: a fresh store filled from a data file's JSON text, the stored
 * bills read back, and an operation's validation messages.
 */
package kd.tmc.cim.bussiness;

import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.DataFile;
import kd.bos.host.Store;

public final class JobTestSupport {

    private JobTestSupport() {
    }

    /** Starts a new store holding the data file's bills and links (single quotes stand for double). */
    public static void givenData(String json) {
        Store.reset();
        DataFile.load(JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject());
    }

    public static DynamicObject stored(String entityName, long id) {
        return Store.get().load(entityName, id);
    }

    public static List<String> messages(OperationResult result) {
        return result.getValidateResult().getValidateErrors().stream().map(ValidateResult::getMessage).collect(Collectors.toList());
    }
}
