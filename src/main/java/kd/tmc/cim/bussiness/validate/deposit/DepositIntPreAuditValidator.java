/*
 * Validates accrual bills on audit by checking each bill's accrual end date against its source
 * deposit, which is read from cim_deposit. Bills of the REVERSEINT operate type are left out
 * before any check, and the rest are matched to their deposit through sourcebillid in one query.
 * If the deposit has a previous accrual end date, the new end must be strictly later. Otherwise
 * the new end must not fall before the deposit's interest start date.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.Date;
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
import kd.tmc.cim.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositIntPreAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the source link, the accrual end date and the operate type to the parent's selection
     * for the checks below.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("prestenddate");
        selector.add("operatetype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject intPreBill = extData.getDataEntity();
            // Reversal-type bills bypass the date check entirely; every other operate type is kept
            // for it.
            if (!StringUtils.equals(PreIntOperateTypeEnum.REVERSEINT.getValue(), intPreBill.getString("operatetype"))) {
                dataEntityList.add(extData);
            }
        }
        validateLastPreIntDate(dataEntityList);
    }

    private List<ExtendedDataEntity> validateLastPreIntDate(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<Long> depositIdList = dataEntityList.stream()
                .map(r -> r.getDataEntity())
                .map(r -> r.getLong("sourcebillid")).collect(Collectors.toList());
        DynamicObjectCollection depositList = QueryServiceHelper.query("cim_deposit",
                "id,intdate,endpreinstdate",
                new QFilter[]{new QFilter("id", "in", depositIdList)});
        // If none of the source deposits is found, every bill passes unchecked. Likewise, a bill
        // whose deposit is missing from the result skips both date rules below.
        if (EmptyUtil.isEmpty(depositList)) {
            return dataEntityList;
        }
        Map<Long, DynamicObject> id2DynMap = depositList.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject intPreBill = extData.getDataEntity();
            DynamicObject depositBill = id2DynMap.get(intPreBill.getLong("sourcebillid"));
            if (EmptyUtil.isNoEmpty(depositBill)) {
                Date lastPreIntDate = depositBill.getDate("endpreinstdate");
                if (EmptyUtil.isNoEmpty(lastPreIntDate)) {
                    // The end date must lie strictly after endpreinstdate: with a previous end on
                    // day 10, an end on day 10 fails and an end on day 11 passes.
                    if (intPreBill.getDate("prestenddate").compareTo(lastPreIntDate) <= 0) {
                        this.addErrorMessage(extData,
                                ResManager.loadKDString("预提结束日要大于存款单上次预提结束日。", "DepositIntPreAuditValidator_1", "tmc-cim-business", new Object[0]));
                        continue;
                    }
                } else {
                    Date intDate = depositBill.getDate("intdate");
                    // With no previous accrual, the end may equal the interest start date: with a
                    // start on day 5, an end on day 5 passes and an end on day 4 fails.
                    if (intPreBill.getDate("prestenddate").compareTo(intDate) < 0) {
                        this.addErrorMessage(extData,
                                ResManager.loadKDString("预提结束日要大于或等于存款起息日。", "DepositIntPreAuditValidator_2", "tmc-cim-business", new Object[0]));
                        continue;
                    }
                }
            }
            resultList.add(extData);
        }
        return resultList;
    }
}
