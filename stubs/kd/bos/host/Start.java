/*
 * Stand-in of the host platform (kd.bos): the start. It plays the user in front of the host:
 *   <entity> <opKey> <data.json> [id ...] [--var name=value ...]
 * loads the data file into the store, runs the operation on the given ids (default: every bill of
 * that entity in the file) with the given variables, and prints the operation's result, the
 * operations that ran (nested ones indented) and every stored bill and link afterwards.
 */
package kd.bos.host;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;

public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: <entity> <opKey> <data.json> [id ...] [--var name=value ...]");
            System.exit(2);
        }
        String entityName = args[0];
        String opKey = args[1];
        DataFile.load(Paths.get(args[2]));
        OperateOption option = OperateOption.create();
        List<Object> ids = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            if ("--var".equals(args[i]) && i + 1 < args.length) {
                String[] pair = args[++i].split("=", 2);
                option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "");
            } else {
                ids.add(Long.valueOf(args[i]));
            }
        }
        if (ids.isEmpty()) {
            Store.get().loadAll(entityName).forEach(bill -> ids.add(bill.getPkValue()));
        }
        OperationResult result = OperationEngine.execute(opKey, entityName, ids.toArray(), option, false);
        System.out.println("== result of " + entityName + "." + opKey + " on " + ids);
        System.out.println("success: " + result.isSuccess());
        System.out.println("success ids: " + result.getSuccessPkIds());
        for (ValidateResult error : result.getValidateResult().getValidateErrors()) {
            System.out.println("error: " + error.getBillNo() + ": " + error.getMessage());
        }
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        System.out.println("== operations");
        OperationEngine.log().forEach(System.out::println);
        System.out.println("== store");
        System.out.println(DataFile.dump());
    }
}
