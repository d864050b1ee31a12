/*
 * Checks deposit bills before un-audit by passing each batch through a chain of filters. Each step
 * reports an error on the bills it rejects and hands only the survivors to the next step. The
 * header step rejects pledged bills, online bills that already carry a bank-enterprise status, and
 * init-created bills opened outside an init entity. Later steps query for bills that reference the
 * survivors: re-deposit bills, then subsist-type applications, then pay and receipt bills. Because
 * a rejected bill drops out before the next query, it gets at most one error message.
 */
package kd.tmc.cim.bussiness.validate.deposit;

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
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @描述: 存款单反审核校验
 */
public class DepositDealUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the header fields that the checks below read to the parent's selection, so the data
     * entities carry them when validate runs.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("bizstatus");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add("isinit");
        return selector;
    }

    /**
     * Errors are recorded per bill through addErrorMessage and not thrown, so one bad bill does
     * not stop the rest of the batch from being checked.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntities = validateBillHead(dataEntity);
        // 检验是否已被续存、转存或续期生成的单据引用
        dataEntities = validateReDepositBill(dataEntities);
        // 是否被存款业务申请单引用
        dataEntities = validateIsApplyUsed(dataEntities);
        // 是否已被收款单/付款单引用
        checkDirtTargetBills(dataEntities);
    }

    /**
     * Applies the three header rules in priority order. A pledged bill gets only the pledge error
     * even if it is also online and sent to the bank, and the init-source check runs only when
     * neither earlier rule fires.
     */
    private List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntity) {
        List<ExtendedDataEntity> dataEntities = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject depositBill = data.getDataEntity();
            if (FinServiceStatusEnum.isPledgeIng(depositBill.getString("bizstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("质押中的存款单不允许反审核。", "DepositDealUnAuditValidator_1", "tmc-cim-business", new Object[0]));
            } else if (TradeChannelEnum.isOnLine(depositBill.getString("tradechannel")) && EmptyUtil.isNoEmpty(depositBill.getString("bebankstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("单据已提交银企，不能反审核。", "DepositDealUnAuditValidator_0", "tmc-cim-business", new Object[0]));
            } else {
                // 检查单据来源校验
                if (validateWhenCreatedByInit(data)) {
                    // validateWhenCreatedByInit adds its own error when it returns false, so
                    // nothing more is reported here for a rejected bill.
                    dataEntities.add(data);
                }
            }
        }
        return dataEntities;
    }

    /**
     * 反审核时校验目标单是否引用
     *
     * @param dataEntities
     */
    private List<ExtendedDataEntity> checkDirtTargetBills(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // The first bill's entity type names the source entity for the whole batch, so the batch
        // is expected to hold a single entity type.
        DynamicObject depositBill = dataEntities.get(0).getDataEntity();

        List<Long> billIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // Extra conditions keyed by target entity name keep pay bills in status G and receipt
        // bills in status A from counting as references.
        Map<String, QFilter> filterMap = new HashMap<>(16);
        filterMap.put("cas_paybill", new QFilter("billstatus", "!=", "G"));
        filterMap.put("cas_recbill", new QFilter("billstatus", "!=", "A"));
        Map<Long, String> msgMap = BusinessHelper.checkDirtTargetBills(depositBill.getDataEntityType().getName(), billIds, filterMap);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long billId = bill.getLong("id");
            // A missing or empty message for a bill id means no target bill references it, so the
            // bill passes.
            String msg = msgMap.get(billId);
            if (EmptyUtil.isNoEmpty(msg)) {
                this.addErrorMessage(dataEntity, msg);
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * Finds non-saved bills of the deposits' own entity whose srcdepositid points at one of the
     * given deposits and blocks each deposit that has any. The error lists every such bill number
     * joined by commas; for example, follow-up bills A1 and A2 give "A1,A2".
     */
    private List<ExtendedDataEntity> validateReDepositBill(List<ExtendedDataEntity> extendDatas) {
        if (EmptyUtil.isEmpty(extendDatas)) {
            return extendDatas;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(extendDatas.size());
        // Collectors.toMap rejects duplicate keys, so each bill id may appear only once in the
        // batch; the map's key set feeds the in filter.
        Map<Long, ExtendedDataEntity> dataEntityMap = extendDatas.stream().collect(Collectors.toMap(d -> d.getDataEntity().getLong("id"), d -> d));
        QFilter qFilter = new QFilter("srcdepositid", "in", dataEntityMap.keySet());
        qFilter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        DynamicObjectCollection reDepositBills = QueryServiceHelper.query(extendDatas.get(0).getDataEntity().getDataEntityType().getName(), "id,billno,srcdepositid", qFilter.toArray());

        // Groups the found bills by source deposit, so a deposit with several follow-up bills gets
        // one message naming all of them.
        Map<Long, List<DynamicObject>> srcDepositMap = reDepositBills.stream().collect(Collectors.groupingBy(d -> d.getLong("srcdepositid")));
        for (ExtendedDataEntity extendData : extendDatas) {
            DynamicObject depositBill = extendData.getDataEntity();
            long depositId = depositBill.getLong("id");
            List<DynamicObject> srcBills = srcDepositMap.get(depositId);
            if (EmptyUtil.isNoEmpty(srcBills)) {
                String billNos = srcBills.stream().map(d -> d.getString("billno")).collect(Collectors.joining(","));
                // The operation word in the message comes from the current bill's entity name, the
                // entity that was queried.
                String entityName = depositBill.getDynamicObjectType().getName();
                this.addErrorMessage(extendData, String.format(ResManager.loadKDString("存在%1$s生成的单据[%2$s]，不允许反审核。", "DepositDealUnAuditValidator_6", "tmc-cim-business", new Object[0]),
                        getOperateName(entityName), billNos));
            } else {
                dataEntityList.add(extendData);
            }
        }
        return dataEntityList;
    }

    /**
     * Maps the entity name to an operation label. The two plain deposit entities give the
     * re-deposit label, and the two notice-deposit entities give the transfer label. Any other
     * name, including null, falls through to the renewal label.
     */
    private String getOperateName(String entityName) {
        String operateName;
        if ("cim_deposit".equals(entityName) || "ifm_deposit".equals(entityName)) {
            operateName = ResManager.loadKDString("续存", "DepositDealUnAuditValidator_2", "tmc-cim-business", new Object[0]);
        } else if ("cim_noticedeposit".equals(entityName) || "ifm_notice_deposit".equals(entityName)) {
            operateName = ResManager.loadKDString("转存", "DepositDealUnAuditValidator_3", "tmc-cim-business", new Object[0]);
        } else {
            operateName = ResManager.loadKDString("续期", "DepositDealUnAuditValidator_4", "tmc-cim-business", new Object[0]);
        }
        return operateName;
    }

    /**
     * Blocks deposits that appear in the deposit field of any cim_deposit_apply row of the SUBSIST
     * apply type; the application's own status is not filtered, so any such row counts.
     */
    private List<ExtendedDataEntity> validateIsApplyUsed(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> depositIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("deposit", "in", depositIds);
        qFilter.and("applytype", "=", DepositApplyTypeEnum.SUBSIST.getValue());
        DynamicObjectCollection applys = QueryServiceHelper.query("cim_deposit_apply", "deposit", qFilter.toArray());
        // Collected into a set, so several applications on one deposit still give a single hit and
        // a single error.
        Set<Long> ids = applys.stream().map(d -> d.getLong("deposit")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (ids.contains(dataEntity.getDataEntity().getLong("id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已被存款业务申请单引用，不能反审核。", "DepositDealUnAuditValidator_5", "tmc-cim-business", new Object[0]));
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 业务数据导入，由初始化创建的记录,如果不是在存款初始化环节，则不允许反审核
     *
     * @param extendData
     * @return
     */
    private boolean validateWhenCreatedByInit(ExtendedDataEntity extendData) {
        DynamicObject depositBill = extendData.getDataEntity();
        // A bill flagged isinit passes only when its entity name contains "_init", that is, when
        // the un-audit runs from an init entity; bills without the flag always pass.
        if (depositBill.getBoolean("isinit") && !depositBill.getDynamicObjectType().getName().contains("_init")) {
            this.addErrorMessage(extendData, ResManager.loadKDString("请在对应存款初始化菜单中找到相应记录，操作“反审核”。", "DepositDealUnAuditValidator_7", "tmc-cim-business", new Object[0]));
            return false;
        }
        return true;
    }
}
