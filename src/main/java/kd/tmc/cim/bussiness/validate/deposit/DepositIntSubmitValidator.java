/*
 * Checks accrual bills on submit for other unfinished bills on the same source deposit. The first
 * step searches the current bill's own entity for non-audited bills outside the current batch, but
 * blocks a bill only when that entity is ifm_depositpreint. The survivors then go to a second
 * step, which blocks any bill whose deposit has a non-audited cim_dptrevenue bill. Each step
 * reports one error per blocked bill and passes the rest on.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositIntSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the source deposit link, bill number and id to the parent's selection; the id is needed
     * to leave the batch's own bills out of the pending-bill query.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("billno");
        selector.add("id");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        List<ExtendedDataEntity> dataEntityList = validateExistsDoingPreBills(dataEntity);
        validateExistsDoingRevBills(dataEntityList);

    }

    private List<ExtendedDataEntity> validateExistsDoingPreBills(ExtendedDataEntity[] dataEntity) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        if (EmptyUtil.isEmpty(dataEntity)) {
            return dataEntityList;
        }
        List<Long> depositIdList = Arrays.stream(dataEntity).map(r -> r.getDataEntity())
                .map(r -> r.getLong("sourcebillid")).collect(Collectors.toList());
        List<Long> currentIdList = Arrays.stream(dataEntity).map(r -> r.getDataEntity())
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        // The first bill's entity names the table searched for pending bills, so the whole batch
        // is treated as one entity type.
        String currentEntity = dataEntity[0].getDataEntity().getDynamicObjectType().getName();
        // Excluding the ids of the current batch keeps the bills being submitted from counting as
        // pending against themselves or each other, even when two of them share a deposit.
        QFilter filter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("id", "not in", currentIdList))
                .and(new QFilter("sourcebillid", "in", depositIdList));
        DynamicObjectCollection preBills = QueryServiceHelper.query(currentEntity,
                "billno,sourcebillid", filter.toArray());
        // Several pending bills on one deposit are merged by keeping the later one in stream
        // order, so the message names a single bill number.
        Map<Long, String> dep2IntMap = preBills.stream().collect(Collectors.toMap(r -> r.getLong("sourcebillid"), r -> r.getString("billno"), (r1, r2) -> r2));
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject preInt = extData.getDataEntity();
            String dbIntNo = dep2IntMap.get(preInt.getLong("sourcebillid"));
            // For any entity other than ifm_depositpreint, a pending bill is ignored and the bill
            // passes.
            if (EmptyUtil.isNoEmpty(dbIntNo) && "ifm_depositpreint".equals(currentEntity)) {
                this.addErrorMessage(extData, ResManager.loadKDString("内部存款单存在在途的预提处理单%s，请先审核或删除。", "DepositIntSubmitValidator_1", "tmc-cim-business", dbIntNo));
            } else {
                dataEntityList.add(extData);
            }
        }
        return dataEntityList;
    }

    private List<ExtendedDataEntity> validateExistsDoingRevBills(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<Long> depositIdList = dataEntityList.stream().map(r -> r.getDataEntity())
                .map(r -> r.getLong("sourcebillid")).collect(Collectors.toList());
        // Any cim_dptrevenue bill on the same deposit that is not yet audited blocks the accrual.
        // No batch ids are excluded here, because the revenue bills are a different entity from
        // the bills being submitted.
        QFilter revFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        revFilter.and(new QFilter("sourcebillid", "in", depositIdList));
        DynamicObjectCollection revBills = QueryServiceHelper.query("cim_dptrevenue",
                "billno,sourcebillid", new QFilter[]{revFilter}, "");
        // As in the first step, only the last revenue bill per deposit is kept, so the message
        // names one bill even when there are several.
        Map<Long, String> dep2RevMap = revBills.stream().collect(Collectors.toMap(r -> r.getLong("sourcebillid"), r -> r.getString("billno"), (r1, r2) -> r2));
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject preIntBill = extData.getDataEntity();
            String revBillNo = dep2RevMap.get(preIntBill.getLong("sourcebillid"));
            if (EmptyUtil.isNoEmpty(revBillNo)) {
                this.addErrorMessage(extData,
                        ResManager.loadKDString("存款单存在在途的收益单【%s】，请先审核或删除。", "DepositIntSubmitValidator_2", "tmc-cim-business", revBillNo));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }
}
