/*
 * Checks deposit revenue bills on submit and reports an error on each bill that fails. validate
 * first compares each bill's last revenue date with the one on its source deposit bill. Bills that
 * pass then go through four checks in order: duplicate unaudited revenue bills, unaudited accrual
 * bills that are not written off, unaudited release bills, and overlapping revenue periods. Each
 * check returns the bills that passed and the next check gets that list, so a bill shows at most
 * one error. The first three checks each use one batched query; the overlap check runs one query
 * per bill.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DptRevenueSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Registers every field the checks below read, including the period dates and loanbillno used
     * by the overlap check.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("lastrevenuedate");
        selector.add("revenuesort");
        selector.add("isinit");
        selector.add("prestartdate");
        selector.add("prestenddate");
        selector.add("loanbillno");

        return selector;
    }

    /**
     * The first loop works per bill. It uses a map from source deposit id to deposit bill, built
     * once for the whole batch.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 校验源存款单的上次收益日期与收益单中的是否一致
        List<DynamicObject> revBills = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Map<Long, DynamicObject> idToBillMap = DepositHelper.getDepositId2BillMap(revBills.toArray(new DynamicObject[0]));

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject revenue = extData.getDataEntity();
            DynamicObject depositBill = idToBillMap.get(revenue.getLong("sourcebillid"));
            // A bill whose source deposit bill is not in the map is dropped here without an error,
            // so none of the later checks run on it.
            if (EmptyUtil.isEmpty(depositBill)) {
                continue;
            }

            // The dates match only when both are null, or both are set and compareTo returns 0.
            // For example, a deposit with a date and a revenue bill without one do not match.
            Date depositLastRevDate = depositBill.getDate("lastrevenuedate");
            Date revenueLastRevDate = revenue.getDate("lastrevenuedate");

            // 查看上次收益日期是否均为空，或者比较日期一致
            boolean isSame = (EmptyUtil.isEmpty(depositLastRevDate) && EmptyUtil.isEmpty(revenueLastRevDate))
                    || ((!EmptyUtil.isAnyoneEmpty(depositLastRevDate, revenueLastRevDate))
                    && depositLastRevDate.compareTo(revenueLastRevDate) == 0);

            // 不一致，且不是初始化单据
            if (!isSame && !revenue.getBoolean("isinit")) {
                // Bills marked isinit skip the date-match rule and go on to the later checks.
                this.addErrorMessage(extData, ResManager.loadKDString("存款单的上次收益日期已变更，请删除后重新生成存款收益处理单。", "DptRevenueSubmitValidator_1", "tmc-cim-business"));
                continue;
            }
            dataEntityList.add(extData);
        }

        // 校验存款收益保存的重复
        dataEntityList = validateRevenueSave(dataEntityList);
        // 在途的存款预提单
        dataEntityList = validateExistPreIntBill(dataEntityList);
        // 正在进行的解活业务
        dataEntityList = validateExistDoingReleaseBill(dataEntityList);
        // 提交时，校验是否存在交叉区间
        validateExistAreaRevenue(dataEntityList);
    }

    /**
     * 校验收益的重复保存情况
     *
     * @param dataEntityList 要校验的数据
     */
    private List<ExtendedDataEntity> validateRevenueSave(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        // Only redeem and redeposit revenue bills are checked for duplicates. Every other revenue
        // sort passes this check untouched.
        List<String> sortList = Arrays.asList(RevenueSortEnum.redeem_revenue.getValue(), RevenueSortEnum.redeposit_revenue.getValue());
        // 赎回收益、转存收益
        List<ExtendedDataEntity> notPureRevList = dataEntityList.stream()
                .filter(e -> sortList.contains(e.getDataEntity().getString("revenuesort")))
                .collect(Collectors.toList());
        List<ExtendedDataEntity> pureRevList = dataEntityList.stream()
                .filter(e -> !sortList.contains(e.getDataEntity().getString("revenuesort")))
                .collect(Collectors.toList());

        // With no redeem or redeposit bills, the other bills are returned without a query.
        if (EmptyUtil.isEmpty(notPureRevList)) {
            return pureRevList;
        }

        List<Long> depositIdList = notPureRevList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(e -> e.getLong("sourcebillid"))
                .collect(Collectors.toList());
        List<Long> dptIdList = notPureRevList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(e -> e.getLong("id"))
                .collect(Collectors.toList());

        // The query looks for other revenue bills on the same deposit bills that are not audited.
        // It excludes the batch's own ids, so two bills submitted together do not block each other
        // here.
        QFilter qFilter = new QFilter("sourcebillid", "in", depositIdList);
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("id", "not in", dptIdList));
        DynamicObjectCollection dptBillCols = QueryServiceHelper.query(
                "cim_dptrevenue",
                "id,sourcebillid",
                new QFilter[]{qFilter}
        );
        Set<Long> dbDptSet = dptBillCols.stream()
                .map(e -> e.getLong("sourcebillid"))
                .collect(Collectors.toSet());

        // The result starts with the bills that skipped this check, so the order of the list can
        // change. For example, input [redeem A, revenue B] comes back as [B, A] when A passes.
        List<ExtendedDataEntity> resultList = new ArrayList<>(pureRevList);
        for (ExtendedDataEntity extData : notPureRevList) {
            DynamicObject dptRevenue = extData.getDataEntity();
            if (dbDptSet.contains(dptRevenue.getLong("sourcebillid"))) {
                // The message wording depends on the sort: redeem bills refer to this deposit
                // bill, and redeposit bills refer to the source deposit bill.
                if (RevenueSortEnum.redeem_revenue.getValue().equals(dptRevenue.getString("revenuesort"))) {
                    this.addErrorMessage(
                            extData,
                            ResManager.loadKDString("该存款单存在暂存或已提交的收益单，请先删除或审核。", "DptRevenueSubmitValidator_2", "tmc-cim-business")
                    );
                } else {
                    this.addErrorMessage(
                            extData,
                            ResManager.loadKDString("源存款单存在暂存或已提交的收益单，请先删除或审核。", "DptRevenueSubmitValidator_3", "tmc-cim-business")
                    );
                }
                continue;
            }

            resultList.add(extData);
        }
        return resultList;
    }

    /**
     * 校验收益处理单对应的存款单上是否存在在途的预提单
     * 校验不通过时，提示“存款单存在在途的预提单【%s】，请先审核或删除”
     *
     * @param dataEntityList 待校验的数据集合
     */
    private List<ExtendedDataEntity> validateExistPreIntBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        List<Long> depositIdList = dataEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(e -> e.getLong("sourcebillid"))
                .collect(Collectors.toList());

        // The in-transit accrual bills are those on the same deposit that are not audited, have
        // operate type PREINT, and are not written off.
        QFilter qFilter = new QFilter("sourcebillid", "in", depositIdList);
        qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        qFilter.and("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue());

        DynamicObjectCollection preInts = QueryServiceHelper.query(
                "cim_depositpreint", "billno,sourcebillid",
                new QFilter[]{qFilter},
                ""
        );

        // When several accrual bills share one deposit, the merge keeps the later one, so the
        // message names a single bill number.
        Map<Long, String> id2NoMap = preInts.stream().collect(Collectors.toMap(e -> e.getLong("sourcebillid"), e -> e.getString("billno"), (e1, e2) -> {
            return e2;
        }));
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject dptRevenue = extData.getDataEntity();
            String billNo = id2NoMap.get(dptRevenue.getLong("sourcebillid"));
            if (EmptyUtil.isNoEmpty(billNo)) {
                this.addErrorMessage(
                        extData,
                        ResManager.loadKDString("存款单存在在途的预提单【%s】，请先审核或删除。", "DptRevenueSubmitValidator_4", "tmc-cim-business", billNo)
                );
                continue;
            }

            resultList.add(extData);
        }

        return resultList;
    }

    /**
     * 校验存款收益单中是否存在正在进行的解活业务
     *
     * @param dataEntityList 要校验的集合
     * @return 合格的集合
     */
    private List<ExtendedDataEntity> validateExistDoingReleaseBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        // Only bills whose sort equals revenue are checked. This set is not the one that passed
        // the duplicate check, because that check passed every sort except redeem and redeposit.
        List<ExtendedDataEntity> pureList = dataEntityList.stream()
                .filter(e -> RevenueSortEnum.revenue.getValue().equals(e.getDataEntity().getString("revenuesort")))
                .collect(Collectors.toList());
        List<Long> depositIdList = pureList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(e -> e.getLong("sourcebillid"))
                .collect(Collectors.toList());
        // With no plain revenue bills, the list is returned unchanged and no query runs.
        if (EmptyUtil.isEmpty(depositIdList)) {
            return dataEntityList;
        }

        List<ExtendedDataEntity> notPureList = dataEntityList.stream()
                .filter(e -> !RevenueSortEnum.revenue.getValue().equals(e.getDataEntity().getString("revenuesort")))
                .collect(Collectors.toList());

        // The other bills are added to the result first and are never checked against release
        // bills.
        List<ExtendedDataEntity> resultList = new ArrayList<>(notPureList);
        // Release bills are matched by their finbillno against the deposit ids taken from
        // sourcebillid. Any release bill that is not audited blocks the revenue bill.
        QFilter releaseFilter = new QFilter("finbillno", "in", depositIdList);
        releaseFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));

        DynamicObjectCollection releaseBills = QueryServiceHelper.query("cim_release", "billno,finbillno", new QFilter[]{releaseFilter});

        // If one deposit has several unaudited release bills, the merge keeps the first one
        // queried, and its number goes into the message.
        Map<Long, String> fin2ReleaMap = releaseBills.stream()
                .collect(Collectors.toMap(e -> e.getLong("finbillno"), e -> e.getString("billno"), (e1, e2) -> {
                    return e1;
                }));

        for (ExtendedDataEntity extData : pureList) {
            DynamicObject revBill = extData.getDataEntity();
            String releaseBillNo = fin2ReleaMap.get(revBill.getLong("sourcebillid"));
            if (EmptyUtil.isNoEmpty(releaseBillNo)) {
                // 该定期存款单（或通知存款单）存在状态非“已审核”的解活单“%s”，请先处理对应解活单。
                this.addErrorMessage(
                        extData,
                        ResManager.loadKDString("该定期存款单（或通知存款单）存在状态非“已审核”的解活单“%s”，请先处理对应解活单。",
                                "DptRevenueSubmitValidator_5", "tmc-cim-business", releaseBillNo)
                );
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

    /**
     * 校验收益区间是否存在交叉区间
     *
     * @param dataEntityList 要校验的集合
     */
    private void validateExistAreaRevenue(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return;
        }

        // Each bill runs its own query, so the cost grows with the size of the batch.
        for (ExtendedDataEntity extendedDataEntity : dataEntityList) {
            DynamicObject revenueBill = extendedDataEntity.getDataEntity();

            Date startIntDate = revenueBill.getDate("prestartdate");
            Date endInstDate = revenueBill.getDate("prestenddate");
            String loanBillNo = revenueBill.getString("loanbillno");
            // A bill missing either period date or the deposit bill number cannot be compared and
            // passes without an error.
            if (EmptyUtil.isAnyoneEmpty(startIntDate, endInstDate, loanBillNo)) {
                continue;
            }

            // Other revenue bills on the same deposit bill number are searched, excluding this
            // bill by primary key. The search applies no bill status filter, so bills in any
            // status count.
            QFilter filter = new QFilter("loanbillno", "=", loanBillNo)
                    .and(new QFilter("id", "!=", revenueBill.getPkValue()));
            // Two periods overlap when each one starts on or before the other ends, and both
            // bounds are inclusive. For example, days 1–90 and an existing 90–180 overlap because
            // they share day 90.
            filter.and(new QFilter("prestartdate", "<=", endInstDate)
                    .and("prestenddate", ">=", startIntDate));

            // Every overlapping bill number is joined into one message, so the user sees all the
            // conflicting bills at once.
            DynamicObjectCollection existAreaRevenue = QueryServiceHelper.query(
                    "cim_dptrevenue",
                    "billno", filter.toArray());
            if (EmptyUtil.isNoEmpty(existAreaRevenue)) {
                StringJoiner sj = new StringJoiner("、");
                existAreaRevenue.stream().map(v -> v.getString("billno")).forEach(v -> sj.add("“" + v + "”"));
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在交叉区间的存款收益处理单：%s", "DptRevenueSubmitValidator_6", "tmc-cim-business", sj.toString()));
            }
        }
    }
}
