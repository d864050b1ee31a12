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
		List<String> sic = super.getSelector();
		sic.add("revenue_entry");
		sic.add("futureamount");
		sic.add("revenuecalamount");
		sic.add("redeemway");
		sic.add("isinit");
		sic.add("redeemamount");
		sic.add("surplusamount");
		sic.add("valuationentry");
		sic.add("e_valuationdate");
		sic.add("e_valuation");
		sic.add("e_iopv");
		sic.add("e_surpcopies");
		sic.add("surpluscopies");
		sic.add("iopv");
		sic.add("amount");
		sic.add("buycopies");
		sic.add("bankwriteoffstatus");
		sic.add("residuewriteoffamount");
		return sic;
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
