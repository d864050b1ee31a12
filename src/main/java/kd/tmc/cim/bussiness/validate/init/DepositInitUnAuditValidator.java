/*
 * Blocks un-auditing a deposit initialization bill while downstream bills that are not
 * initialization records, or batch processing bills, still reference it. validate first asks
 * BusinessHelper for downstream bills of the matching entity family. Only bills with no message go
 * on to the pre-accrual batch check, and only the bills that pass it go on to the revenue batch
 * check. Because each stage filters the list, a bill gets at most one error from this chain: the
 * first one that fails. Both batch checks share one query-and-map pattern keyed by deposit id.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.util.ArrayList;
import java.util.HashMap;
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
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Descripion: 存款初始化反审核校验器
 */
public class DepositInitUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // Collects the bills that pass the downstream check; this list is the input to the batch
        // checks.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);

        Map<String, QFilter> filterMap = new HashMap<>(8);
        // One filter is shared by all target entities, so only downstream bills whose isinit is
        // false are searched for.
        QFilter qFilter = new QFilter("isinit", "=", false);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject initBill = extData.getDataEntity();
            long initId = initBill.getLong("id");
            String currentEntity = initBill.getDynamicObjectType().getName();
            String fixedMsg = "";
            String noticeMsg = "";
            // The entity name prefix picks the target family. A bill whose type name starts with
            // cim_ is checked against the cim_ release, notice release and revenue entities; any
            // other bill is checked against the ifm_ ones. Both the fixed and the notice deposit
            // source entities are checked with the same id, and a non-empty message from either
            // becomes the error.
            if (currentEntity.startsWith("cim_")) {
                // The map is reused across bills, so it is cleared before each fill.
                filterMap.clear();
                filterMap.put("cim_release", qFilter);
                filterMap.put("cim_noticerelease", qFilter);
                filterMap.put("cim_dptrevenue", qFilter);
                fixedMsg = BusinessHelper.checkDirtTargetBills("cim_deposit", initId, filterMap);
                noticeMsg = BusinessHelper.checkDirtTargetBills("cim_noticedeposit", initId, filterMap);
            } else {
                filterMap.clear();
                filterMap.put("ifm_release", qFilter);
                filterMap.put("ifm_notice_release", qFilter);
                filterMap.put("ifm_dptrevenue", qFilter);
                fixedMsg = BusinessHelper.checkDirtTargetBills("ifm_deposit", initId, filterMap);
                noticeMsg = BusinessHelper.checkDirtTargetBills("ifm_notice_deposit", initId, filterMap);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(fixedMsg).append(noticeMsg);
            if (EmptyUtil.isNoEmpty(sb.toString())) {
                this.addErrorMessage(extData, sb.toString());
            } else {
                // 校验通过
                dataEntityList.add(extData);
            }
        }
        // 判断存在批量处理单
        dataEntityList = this.validateExistPreBatchBill(dataEntityList);
        dataEntityList = this.validateExistRevenueBatchBill(dataEntityList);
    }

    private List<ExtendedDataEntity> validateExistRevenueBatchBill(List<ExtendedDataEntity> dataEntities) {
        // An empty list is returned unchanged, so no query runs with an empty in-list.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> depositIdList = dataEntities.stream().map(r -> r.getDataEntity())
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        QFilter batchFilter = new QFilter("entry.loanbillid", "in", depositIdList);
        // Aliasing entry.loanbillid lets each row be read with getLong("loanbillid"). One row
        // comes back for each matching entry line.
        DynamicObjectCollection entryCols = QueryServiceHelper.query("cim_dptrevenuebatch", "billno, entry.loanbillid as loanbillid", new QFilter[]{batchFilter});
        // Keyed by deposit id. When several batch entries reference the same deposit, the merge
        // function keeps the first billno; without it, toMap would throw on the duplicate key.
        Map<Long, String> depositId2BatchNoMap = entryCols.stream().collect(Collectors.toMap(r -> r.getLong("loanbillid"), r -> r.getString("billno"), (r1, r2) -> r1));
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject initBill = extData.getDataEntity();
            String batchBillNo = depositId2BatchNoMap.get(initBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(batchBillNo)) {
                this.addErrorMessage(extData, ResManager.loadKDString("已存在下游收益批量处理单据：%s。", "DepositInitUnAuditValidator_2", "tmc-cim-business", batchBillNo));
            } else {
                // 校验通过
                dataEntityList.add(extData);
            }
        }
        return dataEntityList;
    }

    private List<ExtendedDataEntity> validateExistPreBatchBill(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> depositIdList = dataEntities.stream().map(r -> r.getDataEntity())
                .map(r -> r.getLong("id")).collect(Collectors.toList());
        QFilter batchFilter = new QFilter("entry.loanbillid", "in", depositIdList);
        // Same pattern as the revenue batch check, but against cim_depositprebatch. It runs first,
        // so a bill found in a pre-accrual batch is never also reported for a revenue batch.
        DynamicObjectCollection entryCols = QueryServiceHelper.query("cim_depositprebatch", "billno, entry.loanbillid as loanbillid", new QFilter[]{batchFilter});
        Map<Long, String> depositId2BatchNoMap = entryCols.stream().collect(Collectors.toMap(r -> r.getLong("loanbillid"), r -> r.getString("billno"), (r1, r2) -> r1));
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject initBill = extData.getDataEntity();
            String batchBillNo = depositId2BatchNoMap.get(initBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(batchBillNo)) {
                this.addErrorMessage(extData, ResManager.loadKDString("已存在下游预提批量处理单据：%s。", "DepositInitUnAuditValidator_1", "tmc-cim-business", batchBillNo));
            } else {
                // 校验通过
                dataEntityList.add(extData);
            }
        }
        return dataEntityList;
    }

}
