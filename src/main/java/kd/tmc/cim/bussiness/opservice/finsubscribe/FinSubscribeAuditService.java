/*
 * Audits financial subscription bills. Each bill gets a new service status, and the bills that are
 * neither online nor renewals are then passed together to the helper that updates their financial
 * applications. Online bills that are not renewals stop at "subscribing" and skip the rest of the
 * loop. All other bills become "subscribed". Initial-purchase bills that already carry a redeemed
 * amount or redeemed copies are moved on to partly or fully redeemed.
 */
package kd.tmc.cim.bussiness.opservice.finsubscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财申购-审核服务实现
 *
 */
public class FinSubscribeAuditService extends AbstractTmcBizOppService {

	/**
	 * Adds the status, amount, channel, renewal, initial and redemption fields that process reads,
	 * so they are loaded.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("finservicestatus");
		selector.add("sourbillno");
		selector.add("amount");
		selector.add("isrenewal");
		selector.add("tradechannel");
		selector.add("valuedate");
		selector.add("isinit");
		selector.add("redeemamount");
		selector.add("redeemcopies");
		selector.add("buycopies");
		selector.add("redeemway");
		selector.add("currency.id");
		selector.add("org.id");
		return selector;
	}
	
    /**
     * Status is decided per bill in one pass. The application update then runs once for the whole
     * collected list, even when that list is empty.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    	List<DynamicObject> finSubscribes = new ArrayList<>(dataEntities.length);
        for (DynamicObject finSubscribe : dataEntities) {
        	BigDecimal amount = finSubscribe.getBigDecimal("amount");
        	String tradeChannel = finSubscribe.getString("tradechannel");
        	// 线上提交
        	if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel) && !finSubscribe.getBoolean("isrenewal")) {
        		finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_ing.getValue());
        		continue;
        	}
        	// This is the default for every offline or renewal bill; the initial-purchase check
        	// below may overwrite it.
        	finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_done.getValue());	
        	
        	// 初始购买
        	BigDecimal redeemAmt = finSubscribe.getBigDecimal("redeemamount");
        	BigDecimal redeemCopy = finSubscribe.getBigDecimal("redeemcopies");
        	// Only bills flagged as initial that have a redeemed amount or redeemed copies are
        	// reclassified.
        	if (finSubscribe.getBoolean("isinit") && (EmptyUtil.isNoEmpty(redeemAmt) || EmptyUtil.isNoEmpty(redeemCopy))) {
        		String redeemWay = finSubscribe.getString("redeemway");
        		// The bill is fully redeemed when amount redemption is used and redeemamount is at
        		// least amount, or when copies redemption is used and redeemcopies is at least
        		// buycopies. For example, amount 100 with redeemamount 100 gives end, while
        		// redeemamount 40 gives part. A redeem way matching neither check always yields
        		// part.
        		boolean endFlag = (RedeemWayEnum.isAmountRedeem(redeemWay) && redeemAmt.compareTo(amount) >= 0) 
        				|| (RedeemWayEnum.isCopiesRedeem(redeemWay) && redeemCopy.compareTo(finSubscribe.getBigDecimal("buycopies")) >= 0);
        		String bizStatus = endFlag ? 
        				FinServiceStatusEnum.subscribe_end.getValue() : FinServiceStatusEnum.subscribe_part.getValue();
        		finSubscribe.set("finservicestatus", bizStatus);
        	}
        	
        	// 非续期单据，更新理财申请申购中金额
        	if (!finSubscribe.getBoolean("isrenewal")) {
        		// Renewal bills are left out of the application update, as are the online
        		// non-renewal bills skipped above.
        		finSubscribes.add(finSubscribe);
        	}
        }
        
    	// 更新理财申请申购中金额
    	FinSubscribeHelper.updateApplyAmount(finSubscribes, Boolean.TRUE);
    }

}
