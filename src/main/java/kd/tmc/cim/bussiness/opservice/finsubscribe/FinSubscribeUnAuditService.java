/*
 * Unaudits financial subscription bills by setting every one back to "subscribing", whatever its
 * channel or renewal flag. All of them are then passed to the application amount update with
 * FALSE, where the audit service passes TRUE.
 */
package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 理财申购-反审核服务实现
 *
 */
public class FinSubscribeUnAuditService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("finservicestatus");
		selector.add("sourbillno");
		selector.add("amount");
		return selector;
	}
	
    /**
     * Unlike audit, no bill is filtered out of the update list here.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    	for (DynamicObject finSubcribe : dataEntities) {
    		finSubcribe.set("finservicestatus", FinServiceStatusEnum.subscribe_ing.getValue());
		}
        // 更新理财申请申购中金额
        FinSubscribeHelper.updateApplyAmount(Arrays.stream(dataEntities).collect(Collectors.toList()), Boolean.FALSE);
    }
}
