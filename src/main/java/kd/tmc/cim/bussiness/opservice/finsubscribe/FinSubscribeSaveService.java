/*
 * Saves financial subscription bills. Each bill is first completed in memory by three helper calls
 * in a fixed order: valuation detail, write-back columns, then write-off of the initial
 * subscription amount. Just before the transaction commits, the financial applications that are
 * direct source bills of the saved bills are marked as subscribed and handled. The revenue plans
 * of all saved bills are then recalculated by id, so both steps run inside the save transaction.
 */
package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinBizStatusEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财申购-单据保存服务实现
 *
 */
public class FinSubscribeSaveService  extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("redeemway");
		selector.add("sourbillno");
		selector.add("isinit");
		selector.add("redeemamount");
		selector.add("surplusamount");
		selector.add("surpluscopies");
		selector.add("iopv");
		selector.add("amount");
		selector.add("buycopies");
		selector.add("bankwriteoffstatus");
		selector.add("residuewriteoffamount");
		selector.add("valuationentry");
		selector.add("e_valuationdate");
		selector.add("e_valuation");
		selector.add("e_iopv");
		return selector;
	}
	
    /**
     * The three helpers run per bill in this order, so the write-off runs only after the valuation
     * entries and write-back values are filled.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
    	for (DynamicObject finSubcribe : dynamicObjects) {
    		// 补充估值明细
			FinSubscribeHelper.fillValueEntry(finSubcribe);
			// 回写字段
			FinSubscribeHelper.setBackColumnVals(finSubcribe);
			// 核销初始申购金额
			FinSubscribeHelper.writeOffInitAmount(finSubcribe);
    	}
    }
    
    /**
     * 理财申购来源于理财申请时，将源理财申请标记为已申购、已办理
     * 
     * @param finSubcribes 理财申购主表动态对象
     */
    private void dealFinApplyScene(DynamicObject[] finSubcribes) {
    	// Application ids from all bills go into one set, so an application that is the source of
    	// several subscriptions is loaded and updated once.
    	Set<Long> applyIdSet = new HashSet<>(finSubcribes.length);
    	List<Long> finSubIds = Arrays.stream(finSubcribes).map(d -> d.getLong("id")).collect(Collectors.toList());
    	// 获取理财申请与理财申购上游单据关联关系
        Map<Long, Map<String, Set<Long>>> sourceBillIdMap = TmcBotpHelper.getDirtSourceBillIdMap("cim_finsubscribe", finSubIds, null, Collections.singleton("cim_finapply"));
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : sourceBillIdMap.entrySet()) {
            Set<Long> applyIds = entry.getValue().get("cim_finapply");
            // A bill with no application source adds nothing and is skipped.
            if (EmptyUtil.isNoEmpty(applyIds)) {
                applyIdSet.addAll(applyIds);
            }
        }
        
        // When no bill comes from an application, nothing is loaded or saved.
        if (!applyIdSet.isEmpty()) {
        	// Only the two fields set below are loaded.
        	DynamicObject[] sourceApplys = TmcDataServiceHelper.load("cim_finapply", "issubscribe,finservicestatus", new QFilter("id", "in", applyIdSet).toArray());
            for (DynamicObject sourceApply : sourceApplys) {
            	sourceApply.set("issubscribe", true);
            	sourceApply.set("finservicestatus", FinBizStatusEnum.HANDLED.getValue());
            }
            TmcDataServiceHelper.save(sourceApplys);
        }
    }

    @Override // 提交事务前逻辑
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The base step runs first. Application marking and the revenue plan calculation follow,
        // using the ids the bills hold at this point.
        super.beforeCommit(dataEntities);
        // 处理理财申请下推场景
        dealFinApplyScene(dataEntities);
        // 计算收益计划
        List<Long> finBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toList());
        RevenuePlanCalHelper.calRevenuePlan(finBillIds);
    }
}
