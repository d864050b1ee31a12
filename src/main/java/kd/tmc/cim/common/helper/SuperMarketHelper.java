/*
 * Checks of a subscription against its product card.
 */
package kd.tmc.cim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SuperMarketHelper {

    public static List<String> getValidateProductCardMsgs(DynamicObject finSubscribe, String param) {
        throw new UnsupportedOperationException("SuperMarketHelper.getValidateProductCardMsgs: filled by issue 5");
    }
}
