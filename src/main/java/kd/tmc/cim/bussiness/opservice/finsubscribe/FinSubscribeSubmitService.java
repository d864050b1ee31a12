/*
 * Submits financial subscription bills, running the same per-bill helper sequence as the save
 * service: valuation detail, write-back columns, then write-off of the initial amount. Before
 * commit it recalculates revenue plans for every submitted bill by id. Unlike save, it does not
 * mark source financial applications.
 */
package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 理财申购-提交服务实现
 *
 */
public class FinSubscribeSubmitService  extends AbstractTmcBizOppService {

	/**
	 * Besides the fields the save service loads, this adds the revenue entry, the future and
	 * calculated revenue amounts, and the surplus copies column of the valuation entry.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("revenue_entry");
		selector.add("futureamount");
		selector.add("revenuecalamount");
		selector.add("redeemway");
		selector.add("isinit");
		selector.add("redeemamount");
		selector.add("surplusamount");
		selector.add("valuationentry");
		selector.add("e_valuationdate");
		selector.add("e_valuation");
		selector.add("e_iopv");
		selector.add("e_surpcopies");
		selector.add("surpluscopies");
		selector.add("iopv");
		selector.add("amount");
		selector.add("buycopies");
		selector.add("bankwriteoffstatus");
		selector.add("residuewriteoffamount");
		return selector;
	}
	
    public void process(DynamicObject[] dataEntities) throws KDException {
    	for (DynamicObject finsubBill : dataEntities) {
    		// 补充估值明细
			FinSubscribeHelper.fillValueEntry(finsubBill);
			// 回写字段
			FinSubscribeHelper.setBackColumnVals(finsubBill);
			// 核销初始申购金额
			FinSubscribeHelper.writeOffInitAmount(finsubBill);
		}
    }
    
    @Override // 提交事务前逻辑
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // 计算收益计划
        List<Long> finBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toList());
        // A single call covers all bill ids of the batch.
        RevenuePlanCalHelper.calRevenuePlan(finBillIds);
    }
}
