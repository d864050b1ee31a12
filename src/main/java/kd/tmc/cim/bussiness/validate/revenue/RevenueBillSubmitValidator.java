/*
 * Checks revenue bills before they are submitted, and skips every check when the operation carries
 * the "redwriteoffop" variable. A first pass looks at each bill alone and at the batch as a whole.
 * It requires the arrival date to come after the revenue start date and allows only one bill per
 * purchase bill in the batch. It also requires the start date to equal the start date expected
 * from the purchase bill. Bills that pass go through two database checks in order: pending revenue
 * bills, then pending redeem bills. Each stage passes on only the bills it did not reject, so a
 * bill gets at most one message.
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
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.IntBillBatchHelper;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description:理财收益单提交校验器
 */
public class RevenueBillSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields this validator reads to the base selector so that they are loaded on the
     * data entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("expiredate");
        selector.add("revenuestartdate");
        selector.add("finbillno");
        selector.add("org");
        selector.add("lastpayinstdate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        //红冲操作时跳过校验
        if(getOption().getVariables().containsKey("redwriteoffop")){
            return;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        // Computed once for the whole batch before the loop, so every bill whose purchase bill
        // appears more than once is rejected, including the first one.
        List<Long> repeatList = valiRepeatSubmit(dataEntities);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject revenue = dataEntity.getDataEntity();
            Date expireDate = revenue.getDate("expiredate");
            Date revenueStartDate = revenue.getDate("revenuestartdate");
            // Equal dates fail too, because compareTo returns 0. If either date is missing, this
            // check is skipped.
            if (EmptyUtil.isNoEmpty(expireDate) && EmptyUtil.isNoEmpty(revenueStartDate) && expireDate.compareTo(revenueStartDate) <= 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("到账日期必须大于收益计算开始日。", "RevenueBillSaveValidator_1", "tmc-cim-business", new Object[0]));
                continue;
            }
            DynamicObject finbillNoF7 = revenue.getDynamicObject("finbillno");
            Long finBillId = (Long) finbillNoF7.getPkValue();
            if (repeatList.contains(finBillId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("同一申购单下的收益单不允许批量提交。", "RevenueBillSubmitValidator_1", "tmc-cim-business", new Object[0]));
                continue;
            }
            Date startinstdate = revenue.getDate("revenuestartdate");
            if (EmptyUtil.isNoEmpty(startinstdate)) {
                // By default the expected start is the day after the purchase bill's
                // "endinstdate".
                Date endlastinstdate = finbillNoF7.getDate("endinstdate");
                String message = ResManager.loadKDString("收益单收益计算开始日发生了变化，请在单据页面确认后提交。", "RevenueBillSubmitValidator_4", "tmc-cim-business", new Object[0]);
                // In a batch interest run ("intbatch") where the purchase bill is not auto
                // red-written, the expected start is based on "lastpayinstdate" instead, and the
                // message names the purchase bill number.
                if (getOption().getVariables().containsKey("intbatch")
                        && !IntBillBatchHelper.isAutoWriteRed(finbillNoF7)) {
                    endlastinstdate = finbillNoF7.getDate("lastpayinstdate");
                    message = ResManager.loadKDString("理财申购单号%s的收益计算开始日已改变，请重新生成理财收益批量预提。", "RevenueBillSubmitValidator_5", "tmc-cim-business",
                            new Object[]{finbillNoF7.getString("number")});
                }
                Date beginDate ;
                // If no previous end date exists, the start comes from RevenueCalcHelper.
                // Otherwise it is the next day, so an end on day D expects a start on day D+1.
                if (EmptyUtil.isEmpty(endlastinstdate)) {
                    beginDate = RevenueCalcHelper.getStartIntDate(finbillNoF7);
                } else {
                    beginDate = DateUtils.getNextDay(endlastinstdate, 1);
                }
                // Date.compareTo compares milliseconds, so any time-of-day difference also counts
                // as a mismatch.
                if (startinstdate.compareTo(beginDate) != 0) {
                    addErrorMessage(dataEntity, message);
                    continue;
                }
            }
            // Only bills with no error so far reach the database checks.
            dataEntityList.add(dataEntity);
        }
        dataEntityList = validateExistDoingRevBill(dataEntityList);
        dataEntityList = validateExistDoingRedeemBill(dataEntityList);
    }


    /**
     * Rejects a bill when another unaudited cim_revenue bill exists on the same purchase bill, and
     * returns the bills that pass.
     */
    private List<ExtendedDataEntity> validateExistDoingRevBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        // Bills without a purchase bill add no id here.
        List<Object> finIdList = dataEntityList.stream().map(r -> r.getDataEntity())
                .filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("finbillno")))
                .map(r -> r.getDynamicObject("finbillno")).map(r -> r.getPkValue()).collect(Collectors.toList());
        if(EmptyUtil.isEmpty(finIdList)){
            return dataEntityList;
        }
        List<Long> curRevIdList = dataEntityList.stream().map(r -> r.getDataEntity()).map(r -> r.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("finbillno", "in", finIdList);
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        //排除本次提交的单据
        qFilter.and(new QFilter("id", "not in", curRevIdList));
        DynamicObjectCollection revCols = QueryServiceHelper.query("cim_revenue", "billno,finbillno",
                new QFilter[]{qFilter});

        // When several pending bills share a purchase bill, the merge keeps the first billno, so
        // the message names only one of them.
        Map<Long, String> fin2RevMap = revCols.stream().collect(Collectors.toMap(r -> r.getLong("finbillno"),
                r -> r.getString("billno"), (r1, r2) -> r1));

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());

        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject revBill = extData.getDataEntity();
            String doingRevBill = fin2RevMap.get(revBill.getLong("finbillno.id"));
            if (EmptyUtil.isNoEmpty(doingRevBill)) {
                addErrorMessage(extData, ResManager.loadKDString("申购单存在暂存或已提交的收益单%s，请检查。",
                        "RevenueBillSubmitValidator_7","tmc-cim-business", new Object[]{doingRevBill}));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

    /**
     * Returns each purchase bill id once for every extra occurrence. For example, ids A, B, A, A
     * give [A, A], because the second and third A are each found in the list of ids already seen.
     */
    private List<Long> valiRepeatSubmit(ExtendedDataEntity[] dataEntities) {
        List<Long> repeatList = new ArrayList<>();
        if (EmptyUtil.isEmpty(dataEntities)) {
            return repeatList;
        }
        List<Long> exisList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject revenue = dataEntity.getDataEntity();
            DynamicObject finbillNoF7 = revenue.getDynamicObject("finbillno");
            Long finBillId = (Long) finbillNoF7.getPkValue();
            if (exisList.contains(finBillId)) {
                repeatList.add(finBillId);
            }
            exisList.add(finBillId);
        }
        return repeatList;
    }

    /**
     * 校验申购单的收益单的赎回单是否已审核
     */
    private List<ExtendedDataEntity> validateExistDoingRedeemBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        //收益单收益类型为纯收益，才校验
        List<ExtendedDataEntity> pureList = dataEntityList.stream().filter(r -> RevenueSortEnum.revenue.getValue().equals(r.getDataEntity().getString("revenuesort"))).collect(Collectors.toList());
        if(EmptyUtil.isEmpty(pureList)){
            return dataEntityList;
        }
        // Bills of other sorts pass straight through and are placed first, so the returned order
        // can differ from the input order.
        List<ExtendedDataEntity> notPureList = dataEntityList.stream().filter(r -> !RevenueSortEnum.revenue.getValue().equals(r.getDataEntity().getString("revenuesort"))).collect(Collectors.toList());
        List<ExtendedDataEntity> resultList = new ArrayList<>(notPureList);

        List<Object> finIdList = pureList.stream().map(r -> r.getDataEntity())
                .filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("finbillno")))
                .map(r -> r.getDynamicObject("finbillno")).map(r -> r.getPkValue()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("finbillno", "in", finIdList);
        // Any cim_redeem bill on the same purchase bill whose status is not audited counts as
        // pending.
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        DynamicObjectCollection redeemBills = QueryServiceHelper.query("cim_redeem", "billno,finbillno",
                new QFilter[]{qFilter});

        // Unlike the revenue check, duplicates keep the last billno.
        Map<Long, String> fin2RedMap = redeemBills.stream().collect(Collectors.toMap(r -> r.getLong("finbillno"),
                r -> r.getString("billno"), (r1, r2) -> r2));

        for (ExtendedDataEntity extData : pureList) {
            DynamicObject revenueBill = extData.getDataEntity();
            String redeemBillNo = fin2RedMap.get(revenueBill.getLong("finbillno.id"));
            if (EmptyUtil.isNoEmpty(redeemBillNo)) {
                addErrorMessage(extData, ResManager.loadKDString("申购单存在状态非“已审核”的赎回单“%s”，请检查。",
                        "RevenueBillSubmitValidator_8","tmc-cim-business", new Object[]{redeemBillNo}));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }
}
