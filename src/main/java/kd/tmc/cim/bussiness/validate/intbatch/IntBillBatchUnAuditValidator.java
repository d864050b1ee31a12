/*
 * Checks a batch of interest-accrual bills before unaudit, in two stages over the same input.
 * validate first rejects any bill whose entry rows share a finbillid with another batch bill not
 * yet in the audited status. It then hands only the survivors to the second stage. That stage
 * rejects a bill if any entry's intbillid points to a cim_intbill_revenue record of the
 * INTERESTREV operation type that has already been red written off. Each stage loads its lookup
 * data with one query for the whole list rather than one per bill.
 */
package kd.tmc.cim.bussiness.validate.intbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.tmc.cim.common.enums.OperaTypeEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class IntBillBatchUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // The entry collection and its intbillid and finbillid fields must be loaded here, because
        // both checks read them from every entry row.
        selector.add("entry");
        selector.add("intbillid");
        selector.add("intdetailnum");
        selector.add("finbillid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // Only bills that pass this first check reach the write-off check, so one bill gets at
        // most one of the two error messages.
        List<ExtendedDataEntity> dataEntityList = this.validateExistDoingBatch(dataEntities);
        this.validateRevBillWriteOff(dataEntityList);

    }

    /**
     * 理财收益批量预提单步骤判断
     */
    private List<ExtendedDataEntity> validateExistDoingBatch(ExtendedDataEntity[] dataEntities) {

        // 1.存在在途的单据，不允许反审核
        List<Long> finsubIdList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(r -> r.getDynamicObjectCollection("entry"))
                .flatMap(Collection::stream)
                .map(r -> r.getLong("finbillid"))
                .collect(Collectors.toList());

        // One query covers the finbillid values of all entries of all bills; the status filter
        // keeps only batch bills whose billstatus differs from the audited value.
        QFilter qFilter = new QFilter("entry.finbillid", "in", finsubIdList);
        qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection dbBatchBills = QueryServiceHelper.query("cim_intbill_batch",
                "id,entry.finbillid as finbillid", qFilter.toArray());
        // Maps each finbillid to a batch bill id; if several batch bills share a finbillid, the
        // merge function keeps the later one, since only presence is tested.
        Map<Long, Long> fin2BatchMap = dbBatchBills.stream()
                .collect(Collectors.toMap(r -> r.getLong("finbillid"), r -> r.getLong("id"),
                        (r1, r2) -> r2));

        // 处理校验结果
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject batchBill = extData.getDataEntity();
            DynamicObjectCollection entry = batchBill.getDynamicObjectCollection("entry");

            // The bill is flagged as soon as one entry's finbillid appears in the map. For
            // example, an entry with finbillid 101 is enough to block the unaudit when a
            // non-audited batch bill also lists 101.
            boolean existDoingBatch = false; // 是否存在在途的批量预提单
            for (DynamicObject row : entry) {
                Long dbBatchId = fin2BatchMap.get(row.getLong("finbillid"));
                if (EmptyUtil.isNoEmpty(dbBatchId)) {
                    existDoingBatch = true;
                    break;
                }
            }

            if (existDoingBatch) {
                this.addErrorMessage(extData, ResManager.loadKDString("存在在途的批量预提，不允许反审核。",
                    "IntBillBatchUnAuditValidator_2", "tmc-cim-business", new Object[0]));
            } else {
                resultList.add(extData);
            }
        }

        return resultList;
    }

    /**
     * 理财收益批量预提单分录明细是否已经红字冲销
     */
    private List<ExtendedDataEntity> validateRevBillWriteOff(List<ExtendedDataEntity> dataEntityList) {
        // When the first check rejected every bill, this returns at once and no query is run.
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        List<Long> intBillIdList = dataEntityList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(r -> r.getDynamicObjectCollection("entry"))
                .flatMap(Collection::stream)
                .map(r -> r.getLong("intbillid"))
                .collect(Collectors.toList());

        // Only revenue bills that match all three conditions count: the listed id, the INTERESTREV
        // operation type and the red write-off status.
        QFilter intBillFilter = new QFilter("id", "in", intBillIdList);
        intBillFilter.and(new QFilter("operatype", "=", OperaTypeEnum.INTERESTREV.getValue()));
        intBillFilter.and(new QFilter("writeoffstatus", "=", WriteOffStatusEnum.RED_WRITEOFF.getValue()));
        DynamicObjectCollection intRevenueBills = QueryServiceHelper.query("cim_intbill_revenue", "id,billno",
                new QFilter[] {intBillFilter}, "", -1);
        // Maps a revenue bill id to its billno so the error can name the written-off bill;
        // duplicate ids keep the later row.
        Map<Long, String> id2NoMap = intRevenueBills.stream()
                .collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getString("billno"), (r1, r2) -> r2));

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject batchBill = extData.getDataEntity();
            DynamicObjectCollection entry = batchBill.getDynamicObjectCollection("entry");

            String msg = "";
            // The first entry whose intbillid is in the map decides the message, so at most one
            // bill number is reported per batch bill even if several entries match.
            for (DynamicObject row : entry) {
                String intBillNo = id2NoMap.get(row.getLong("intbillid"));
                if (EmptyUtil.isNoEmpty(intBillNo)) {
                    msg = intBillNo;
                    break;
                }
            }

            if (EmptyUtil.isNoEmpty(msg)) {
                this.addErrorMessage(extData, ResManager.loadKDString("预提记账处理单【%s】已经红字冲销，理财收益批量预提单不能反审核。",
                    "IntBillBatchUnAuditValidator_3", "tmc-cim-business", new Object[] {msg}));
            } else {
                resultList.add(extData);
            }
        }

        return resultList;
    }

}
