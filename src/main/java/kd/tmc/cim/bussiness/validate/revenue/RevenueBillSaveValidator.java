/*
 * Runs the save-time checks for revenue bills. validate first rejects bills whose expire date, or
 * the redeemDate option when the operation supplies it, is not after the revenue start date. Only
 * the bills that pass go on to validateExistDoingRevBill. That method runs one query for revenue
 * bills in submitted status with the same finbillno, and it rejects any bill whose purchase
 * already has one, naming that bill's number in the message.
 */
package kd.tmc.cim.bussiness.validate.revenue;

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
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收益的保存校验
 **/
public class RevenueBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("expiredate");
        selector.add("revenuestartdate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject revenue = dataEntity.getDataEntity();
            // 到期日
            Date expireDate = revenue.getDate("expiredate");
            // 收益开始日
            Date revenueStartDate = revenue.getDate("revenuestartdate");
            // The option variables belong to the operation, not to the bill, so a redeemDate
            // present here overrides the expire date of every bill in the batch.
            Map<String, String> variables = getOption().getVariables();
            // 如果赎回单有日期，则按赎回单的日期计算
            if (variables.containsKey("redeemDate")) {
                // The text is parsed with the yyyy-MM-dd pattern.
                expireDate = DateUtils.stringToDate(variables.get("redeemDate"), "yyyy-MM-dd");
            }
            // The check runs only when both dates are present; compareTo <= 0 means equal dates
            // also fail, so a bill that starts and expires on the same day is rejected.
            if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(revenueStartDate) && expireDate.compareTo(revenueStartDate) <= 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("到账日期必须大于收益计算开始日。", "RevenueBillSaveValidator_1", "tmc-cim-business", new Object[0]));
                // Skipping here keeps a bill with a date error out of the query-based check, so it
                // gets only this one message.
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        // 校验理财申购单是否已存在提交的收益单
        dataEntityList = validateExistDoingRevBill(dataEntityList);
    }

    private List<ExtendedDataEntity> validateExistDoingRevBill(List<ExtendedDataEntity> dataEntityList) {
        // There is nothing to check when every bill failed the date rule or the batch was empty,
        // so the method returns before building the query.
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        // Bills without finbillno add no key; the batch query below covers only the purchases that
        // are set.
        List<Object> finIdList = dataEntityList.stream().map(row -> row.getDataEntity())
                .filter(row -> EmptyUtil.isNoEmpty(row.getDynamicObject("finbillno")))
                .map(row -> row.getDynamicObject("finbillno"))
                .map(row -> row.getPkValue())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(finIdList)) {
            return dataEntityList;
        }
        QFilter qFilter = new QFilter("finbillno", "in", finIdList);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
        DynamicObjectCollection revCols = QueryServiceHelper.query("cim_revenue", "billno,finbillno", new QFilter[]{qFilter});
        // Keyed by the finbillno id; when several submitted revenue bills share one id, the merge
        // function keeps the first row returned, so only one bill number is shown.
        Map<Long, String> fin2RevMap = revCols.stream().collect(Collectors.toMap(row -> row.getLong("finbillno"), row -> row.getString("billno"), (row1, row2) -> row1));

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject revBill = extData.getDataEntity();
            // finbillno.id reads the same key the map is built from; a bill whose purchase has no
            // submitted revenue bill finds no entry and is kept.
            String doingRevBill = fin2RevMap.get(revBill.getLong("finbillno.id"));
            if (EmptyUtil.isNoEmpty(doingRevBill)) {
                addErrorMessage(extData, ResManager.loadKDString("申购单存在已提交的收益单%s，请先审核或撤销。", "RevenueBillSubmitValidator_2", "tmc-cim-business", doingRevBill));
                continue;
            }
            resultList.add(extData);
        }
        // Returns only the bills that passed, in their input order.
        return resultList;
    }
}
