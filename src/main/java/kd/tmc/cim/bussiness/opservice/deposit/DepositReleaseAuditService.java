/*
 * Finishes auditing deposit release bills and carries the result to related bills. process first
 * copies each revenue-bearing release's realrevenue into its revenue bills. beforeCommit then runs
 * three steps in order: it marks linked apply bills as handled, copies offline release values back
 * onto their source deposits, and pushes settlement-center releases onward. Every helper picks its
 * target entity from the first bill of the batch, so a batch has to share one bill kind.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.cim.mservice.consistency.helper.CimConsistencyServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class DepositReleaseAuditService extends AbstractTmcBizOppService {
    
    private static final Log logger = LogFactory.getLog(DepositReleaseAuditService.class);
    
    @Override
    public List<String> getSelector() {
        // Fields read by the helpers below, including the reference paths finbillno.id and
        // apply.id that are used for lookups.
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("amount");
        selector.add("realrevenue");
        selector.add("redeemdate");//到期兑付日期
        selector.add("apply");
        selector.add("sourcebillid");
        selector.add("redepositamount");
        selector.add("tradechannel");
        selector.add("bankcheckflag");
        selector.add("finorginfo");
        selector.add("amount");
        selector.add("bebankstatus");
        selector.add("isresubmit");
        selector.add("investvarieties");
        selector.add("isrevenue");
        selector.add("releasetype");
        selector.add("currency");
        selector.add("interestrate");
        selector.add("isinit");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        
        this.updateActPreInstAmt(dataEntities);
    }
    
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        this.writeBackApplyBill(dataEntities);
        this.dealReDeposit(dataEntities);
        this.pushRecInfo(dataEntities);
    }
    
    /**
     * Only non-initial settlement-center releases are pushed. The pushtranshandlebill operation
     * runs on the ifm-side entity returned by getEntityPair, with all selected keys passed in one
     * call.
     */
    private void pushRecInfo(DynamicObject[] releaseBills) {
        List<Object> autoPushBills = Arrays.stream(releaseBills)
                .filter(this::isAutoPushPayInfo)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(autoPushBills)) {
            Pair<String, String> entityPair = this.getEntityPair(releaseBills[0]);
            TmcOperateServiceHelper.execOperate("pushtranshandlebill",
                    entityPair.getRight(), autoPushBills.toArray(), OperateOption.create());
            
            // When DepositHelper.isCimRelateAppSet is true, a consistency record naming both
            // entities is also queued asynchronously with a PushCasBillDtxCallback, on top of the
            // direct operation above.
            if(DepositHelper.isCimRelateAppSet()) {
                //异步推送补偿
                CimConsistencyInfo consistencyInfo = CimConsistencyInfo
                        .build("release_asyncPushRec", "releaseBillPushRecService",
                        autoPushBills)
                        .setIfmEntityName(entityPair.getRight())
                        .setCimEntityName(entityPair.getLeft())
                        .setCallback(new PushCasBillDtxCallback());
                CimConsistencyServiceHelper.asyncPush(consistencyInfo);
            }
        }
    }
    
    private void dealReDeposit(DynamicObject[] releaseBills) {
        // The map is keyed by the deposit id in finbillno, and online-channel releases are left
        // out entirely. Collectors.toMap throws IllegalStateException if two offline releases in
        // the batch point to the same deposit.
        Map<Long, DynamicObject> releaseBillMap = Arrays.stream(releaseBills)
                .filter(d -> !TradeChannelEnum.isOnLine(d.getString("tradechannel")))
                .collect(Collectors.toMap(r -> r.getLong("finbillno.id"), r -> r));
        if (EmptyUtil.isEmpty(releaseBillMap)) {
            return;
        }
        // Settlement-center batches write to ifm_deposit and all others to cim_deposit; only the
        // first release decides which.
        String entityName = DepositHelper.isSettleCenterBill(releaseBills[0]) ? "ifm_deposit" : "cim_deposit";
        DynamicObject[] depositBills = TmcDataServiceHelper.load(releaseBillMap.keySet().toArray(),
                MetadataServiceHelper.getDataEntityType(entityName));
        for (DynamicObject depositBill : depositBills) {
            DynamicObject releaseBill = releaseBillMap.get(depositBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(releaseBill)
                    && !TradeChannelEnum.isOnLine(releaseBill.getString("tradechannel"))) {//只有非线上通道的单据，才更新源单金额信息
                // DepositHelper.setSrcDepositBillValues copies the release values onto the
                // deposit. Deposits that have no matching release are still saved below,
                // unchanged.
                DepositHelper.setSrcDepositBillValues(depositBill, releaseBill);
            }
        }
        SaveServiceHelper.save(depositBills);
    }
    
    /**
     * Sets applystatus to HANDLED on every apply bill referenced by the batch;
     * DepositReleaseDeleteService sets it back to UNHANDLE when a release is deleted. Duplicate
     * apply references collapse in the set. The method stops early when no release has an apply or
     * when none of the ids load.
     */
    private void writeBackApplyBill(DynamicObject[] depositReleaseBills) {
        // 找出关联了申请单的单据
        List<DynamicObject> releaseBills = Arrays.stream(depositReleaseBills)
                .filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("apply")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(releaseBills)) {
            return;
        }
    
        // 找出申请单
        Set<Long> applyIds = releaseBills.stream()
                .map(d -> d.getLong("apply.id"))
                .collect(Collectors.toSet());

        // 回写申请单的申请状态字段为已处理
        DynamicObject[] releaseApplys = TmcDataServiceHelper.load(
                "cim_deposit_apply",
                "applystatus",
                new QFilter("id", "in", applyIds).toArray());
        if (EmptyUtil.isEmpty(releaseApplys)) {
            return;
        }
        for (DynamicObject releaseApply : releaseApplys) {
            releaseApply.set("applystatus", DepositApplyStatusEnum.HANDLED.getValue());
        }

        SaveServiceHelper.save(releaseApplys);
    }
    

    /**
     * Left is the cim entity and right the ifm entity. Notice deposits get the notice-release
     * pair; everything else gets the plain release pair.
     */
    private Pair<String, String> getEntityPair(DynamicObject releaseBill) {
        if (DepositHelper.isNoticeDeposit(releaseBill)) {
            return Pair.of("cim_noticerelease", "ifm_notice_release");
        }
        return Pair.of("cim_release", "ifm_release");
    }
    
    private boolean isAutoPushPayInfo(DynamicObject releaseBill) {
        return !releaseBill.getBoolean("isinit")
                && DepositHelper.isSettleCenterBill(releaseBill);
    }
    
    /**
     * Runs in process, before the beforeCommit steps. Only releases with isrevenue set are used,
     * each mapped from release id to realrevenue. Revenue bills are then found through
     * srcreleaseid in ifm_dptrevenue or cim_dptrevenue, depending on the first release.
     */
    private void updateActPreInstAmt(DynamicObject[] releaseBills) {
        Map<Long, BigDecimal> releaseRevenueMap = Arrays.stream(releaseBills)
                .filter(d -> d.getBoolean("isrevenue"))
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getBigDecimal("realrevenue")));
        if (EmptyUtil.isEmpty(releaseRevenueMap)) {
            return;
        }
        String entityName = DepositHelper.isSettleCenterBill(releaseBills[0])
                ? "ifm_dptrevenue"
                : "cim_dptrevenue";
        QFilter qFilter = new QFilter("srcreleaseid", "in", releaseRevenueMap.keySet());
        String selects = "id, billno, srcreleaseid, actpreinstamt, realrate, entrys, "
                + "entrys.instamt, entrys.instprincipalamt, entrys.instdays, entrys.ratetrandays";
        DynamicObject[] revenueBills = TmcDataServiceHelper.load(entityName, selects, new QFilter[]{qFilter});
        List<String> updateBillNos = new ArrayList<>(revenueBills.length);
    
        for (DynamicObject revenueBill : revenueBills) {
            long srcReleaseId = revenueBill.getLong("srcreleaseid");
            BigDecimal realRevenueAmt = releaseRevenueMap.get(srcReleaseId);
            // A revenue bill changes only when actpreinstamt differs under compareTo, so 5.0 and
            // 5.00 count as equal. On a change, realrate is recomputed from the entry rows by
            // DepositHelper.calcRealRate, or set to zero when there are no rows.
            if (revenueBill.getBigDecimal("actpreinstamt").compareTo(realRevenueAmt) != 0) {
                revenueBill.set("actpreinstamt", realRevenueAmt);
                DynamicObjectCollection rows = revenueBill.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isEmpty(rows)) {
                    revenueBill.set("realrate", BigDecimal.ZERO);
                } else {
                    revenueBill.set("realrate", DepositHelper.calcRealRate(rows, realRevenueAmt));
                }
                updateBillNos.add(revenueBill.getString("billno"));
            }
        }
        // Once any bill has changed, all loaded revenue bills are written with
        // SaveServiceHelper.update, and the changed bill numbers are logged one per line.
        if (updateBillNos.size() > 0) {
            SaveServiceHelper.update(revenueBills);
            logger.info("updateActPreInstAmt : " + String.join("\n", updateBillNos));
        }
    }
}
