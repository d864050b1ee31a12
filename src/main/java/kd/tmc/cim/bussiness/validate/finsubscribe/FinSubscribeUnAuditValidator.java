/*
 * Checks financial subscription bills before they are unaudited and attaches an error message to
 * each bill that may not be unaudited. Each bill first goes through field checks that need no
 * query. Bills that pass then move through four query-based stages in a fixed order: downstream
 * bills, last-subscription order under the source application, in-progress batch accruals, and
 * redeem applications. Each stage queries once for all remaining bills and hands only the bills it
 * did not reject to the next stage. A bill is therefore stopped at its first failing stage.
 */
package kd.tmc.cim.bussiness.validate.finsubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinSubscribeUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds every field the checks below read from the bill to the parent's field list, so that
        // these fields are loaded with each data entity.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billstatus");
        selector.add("finservicestatus");
        selector.add("bebankstatus");
        selector.add("isresubmit");
        selector.add("isinit");
        selector.add("bankwriteoffstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // Bills that fail any simple check receive their messages here and are left out of the
        // list, so the query stages only see bills that passed every field check.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if(someSimpleValidate(dataEntity)){
                dataEntityList.add(dataEntity);
            }
        }
        // 存在下游流水单据
        dataEntityList = validateExistDirTargetBills(dataEntityList);
        // 存在来源申请单时须为最后一笔申购
        dataEntityList = validateExistDirSourceBills(dataEntityList);
        // 存在进行中批量预提
        dataEntityList = validateExistBatchBills(dataEntityList);
        // 下游是否存在赎回申请单
        validateExistRedeemApply(dataEntityList);
    }

    private List<ExtendedDataEntity> validateExistRedeemApply(List<ExtendedDataEntity> dataEntities) {
        // Empty input returns at once, which also skips the query; every stage opens with the same
        // guard.
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // All remaining ids go into one query instead of one query per bill.
        List<Long> curIdList = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).map(r -> r.getLong("id")).collect(Collectors.toList());
        // Keys are the subscription ids that a redeem-type cim_finapply bill refers to, so a key
        // lookup alone decides rejection.
        Map<Long, Long> redeemApplyBillMap = getHasRedeemApplyBillMap(curIdList);
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject finSubscribe = extData.getDataEntity();
            long curId = finSubscribe.getLong("id");
            // 选中单据下游是否存在赎回申请单
            if (redeemApplyBillMap.containsKey(curId)) {
                addErrorMessage(extData, ResManager.loadKDString("下游存在赎回申请单，不允许反审核。","FinSubscribeUnAuditValidator_6","tmc-cim-business"));
            } else {
                dataEntityList.add(extData);
            }
        }
        return dataEntityList;
    }

    private List<ExtendedDataEntity> validateExistBatchBills(List<ExtendedDataEntity> dataEntities) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> curIdList = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).map(r -> r.getLong("id")).collect(Collectors.toList());
        Map<Long, Long> doingBatchBillMap = getHasDoingBatchBillMap(curIdList);
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject finSubscribe = extData.getDataEntity();
            long curId = finSubscribe.getLong("id");
            // 选中单据是否存在进行中的批量预提
            if (doingBatchBillMap.containsKey(curId)) {
                addErrorMessage(extData, ResManager.loadKDString("存在在途的批量预提，不允许反审核。","IntBillBatchUnAuditValidator_2","tmc-cim-business"));
            } else {
                dataEntityList.add(extData);
            }
        }
        return dataEntityList;
    }


    private List<ExtendedDataEntity> validateExistDirTargetBills(List<ExtendedDataEntity> dataEntities) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> curIdList = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).map(r -> r.getLong("id")).collect(Collectors.toList());
        // The map holds a message only for bills that have downstream bills, so key presence
        // decides rejection and the message shown comes straight from the map.
        Map<Long, String> targetBillMsgMap = getDirTargetBillMsgMap(dataEntities, curIdList);
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject finSubscribe = extData.getDataEntity();
            long curId = finSubscribe.getLong("id");
            // 选中单据是否存在下游流水单据
            if (targetBillMsgMap.containsKey(curId)) {
                addErrorMessage(extData, targetBillMsgMap.get(curId));
            } else {
                dataEntityList.add(extData);
            }
        }
        return dataEntityList;
    }

    private List<ExtendedDataEntity> validateExistDirSourceBills(List<ExtendedDataEntity> dataEntities) {
        if(EmptyUtil.isEmpty(dataEntities)){
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> curIdList = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).map(r -> r.getLong("id")).collect(Collectors.toList());
        // For each bill id, maps source entity names to source bill ids; only the cim_finapply
        // entry is used, and a bill with no such entry passes.
        Map<Long, Map<String, Set<Long>>> sourceBillIdMap = FinSubscribeHelper.getDirSourceBillMsgMap(curIdList);
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject finSubscribe = extData.getDataEntity();
            long curId = finSubscribe.getLong("id");
            // 选中单据存在来源申请单时，须为该申请单下最后一笔已审核的申购
            if(sourceBillIdMap.containsKey(curId)){
                Map<String, Set<Long>> sourceMap = sourceBillIdMap.get(curId);
                Set<Long> sourIdSet = sourceMap.get("cim_finapply");
                if(EmptyUtil.isNoEmpty(sourIdSet)){
                    // The first id taken from the set is the application checked; an empty string
                    // back means this bill is the latest audited subscription under it.
                    String errMsg = checkIsLastSubscribe(sourIdSet.toArray(new Long[0])[0] , finSubscribe);
                    if(EmptyUtil.isNoEmpty(errMsg)){
                        addErrorMessage(extData, errMsg);
                        // continue skips the add below, so the rejected bill leaves the list.
                        continue;
                    }
                }
            }
            dataEntityList.add(extData);
        }
        return dataEntityList;
    }

    /**
     * 一些简单校验
     * @param dataEntity 待校验的单据
     * @return 返回校验结果
     */
    private boolean someSimpleValidate(ExtendedDataEntity dataEntity){
        DynamicObject finSubscribe = dataEntity.getDataEntity();
        // Every check runs even after one fails, so a bill can collect several messages; isPass
        // only decides whether the bill goes on to the query stages.
        boolean isPass = true;
        // 验证核销状态
        if(!BankWriteOffStatusEnum.A.getValue().equals(finSubscribe.getString("bankwriteoffstatus"))) {
            isPass = false;
            addErrorMessage(dataEntity, ResManager.loadKDString("核销状态须是未核销。","FinSubscribeUnAuditValidator_7","tmc-cim-business"));
        }
        // 质押中的理财不允许反审核
        if (FinServiceStatusEnum.pledge_ing.getValue().equals(finSubscribe.getString("finservicestatus"))) {
            isPass = false;
            addErrorMessage(dataEntity, ResManager.loadKDString("质押中的理财申购单不允许反审核。","FinSubscribeUnAuditValidator_0","tmc-cim-business"));
        }

        // 通过提交银企结果获取此单据是否提交过银行，直接获取该单据的银企字段，不进行联查操作
        String beBankStatus = finSubscribe.getString("bebankstatus");
        // Any non-empty bank status counts as submitted, whatever its value.
        if (EmptyUtil.isNoEmpty(beBankStatus) ) {
            isPass = false;
            addErrorMessage(dataEntity, ResManager.loadKDString("已提交银企，不允许反审核。","FinSubscribeUnAuditValidator_3","tmc-cim-business"));
        }

        // 是否已失败重提
        boolean isResubmit = finSubscribe.getBoolean("isresubmit");
        if (isResubmit) {
            isPass = false;
            addErrorMessage(dataEntity, ResManager.loadKDString("已失败重提，不允许反审核。","FinSubscribeUnAuditValidator_4","tmc-cim-business"));
        }
        // 是否数据初始化产生的申购单
        boolean isInit = finSubscribe.getBoolean("isinit");
        // An initialization bill passes only when its entity type name contains _init; the same
        // bill opened from an ordinary entity is rejected with a pointer to the initialization
        // menu.
        if (isInit && !finSubscribe.getDynamicObjectType().getName().contains("_init")) {
            isPass = false;
            addErrorMessage(dataEntity, ResManager.loadKDString("请在理财申购初始化菜单中找到相应记录，操作“反审核”。","FinSubscribeUnAuditValidator_5","tmc-cim-business"));
        }

        return isPass;
    }

    /**
     * 判断当前单据是否为最后一笔申购
     * @param sourceId 申购申请单id
     * @param finSubscribe 理财申购单
     * @return  报错信息
     */
    private String checkIsLastSubscribe(Long sourceId,  DynamicObject finSubscribe){
        // 取来源申请单下游已审核申购单中审核日期最晚的一笔
        Long[] targetIds = TmcBotpHelper.getTargetBillIds("cim_finapply", sourceId,
                "cim_finsubscribe");
        // Keeps only the audited bills among all cim_finsubscribe bills pushed from the
        // application.
        QFilter qFilter = new QFilter("id", "in", targetIds);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Sorting by auditdate descending with a limit of 1 returns the latest audited
        // subscription. For example, audits on days 3, 5 and 9 return the day-9 bill, and only
        // that bill passes.
        DynamicObjectCollection lastSubscribe = QueryServiceHelper.query(CimEntityEnum.cim_finsubscribe.getValue(),
                "id", qFilter.toArray(), "auditdate desc", 1);
        // 最后一笔申购如果不等于当前单据，则不允许反审核
        if (EmptyUtil.isNoEmpty(lastSubscribe) && !lastSubscribe.get(0).get("id").equals(finSubscribe.getPkValue())) {
            return ResManager.loadKDString("不是最后一笔申购，请按照时间顺序反审核。","FinSubscribeUnAuditValidator_1","tmc-cim-business");
        }
        return "";
    }

    /**
     * 获取下游流水单据的提示信息
     * @param dataEntities 待校验的单据
     * @param curIdList 单据id
     * @return 单据id与提示信息的映射
     */
    private Map<Long, String> getDirTargetBillMsgMap(List<ExtendedDataEntity> dataEntities, List<Long> curIdList) {
        Map<String, QFilter> filterMap = new HashMap<>(16);
        // Only cas_paybill targets get a filter, which leaves out pay bills whose billstatus is G;
        // no filter is given for any other entity name.
        filterMap.put("cas_paybill", new QFilter("billstatus", "!=", "G"));
        // 根据当前单据id，获取下游是否存在单据，存在则不允许反审核
        return BusinessHelper.checkDirtTargetBills(dataEntities.get(0).getDataEntity().getDataEntityType().getName(), curIdList, filterMap);
    }

    /**
     * 当前操作单据id是否存在进行中的批量预提
     * @param curIdList 单据id
     * @return 单据id与批量预提单id的映射
     */
    private Map<Long, Long> getHasDoingBatchBillMap(List<Long> curIdList) {
        QFilter qFilter = new QFilter("entry.finbillid", "in", curIdList);
        // Any batch bill that is not yet audited counts as in progress.
        qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection batchBillCols = QueryServiceHelper.query(
                "cim_intbill_batch",
                "id,entry.finbillid as finbillid",
                qFilter.toArray());
        // One subscription may appear in several batch entries; the merge function keeps the first
        // batch id, where toMap would otherwise throw on a duplicate key.
        return batchBillCols.stream().collect(Collectors.toMap(r -> r.getLong("finbillid"), r -> r.getLong("id"), (r1, r2) -> r1));
    }

    /**
     * 获取下游是否有赎回申请单
     * @param curIdList 单据id
     * @return 单据id与赎回申请单id的映射
     */
    private Map<Long, Long> getHasRedeemApplyBillMap(List<Long> curIdList) {
        QFilter qFilter = new QFilter("finsubscribe", "in", curIdList);
        // Only applications of the redeem type count; other application types that refer to the
        // subscription are ignored.
        qFilter.and(new QFilter("applytype", "=", FinApplyTypeEnum.REDEEM.getValue()));
        DynamicObjectCollection finaApplyCols = QueryServiceHelper.query("cim_finapply",
                "id,finsubscribe", new QFilter[]{qFilter});
        // Several redeem applications may refer to one subscription; the merge keeps the first id
        // and avoids a duplicate-key exception.
        return finaApplyCols.stream().collect(Collectors.toMap(r -> r.getLong("finsubscribe"), r ->r.getLong("id"), (r1, r2) -> r1));
    }

}
