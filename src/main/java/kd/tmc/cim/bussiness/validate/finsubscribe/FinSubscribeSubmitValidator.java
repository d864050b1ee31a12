/*
 * Checks financial subscription bills on submit and adds an error message to each bill that breaks
 * a rule. When several bills are submitted together, they are grouped by their source application
 * bill, and each group's total amount is checked against that application's remaining amount. If
 * any group fails, the whole batch stops there. Otherwise each bill is checked in turn: its amount
 * against the source application, renewal values against the latest renewal redeem bill, required
 * fields for its redeem way, product card rules and, for the online channel, decimal places.
 * getSelector lists the bill fields these checks read.
 */
package kd.tmc.cim.bussiness.validate.finsubscribe;

import java.math.BigDecimal;
import java.util.Arrays;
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
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @model 理财认购单提交校验
 */
public class FinSubscribeSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Keeps the parent's field list and adds every bill field that validate and its helpers
        // read.
        List<String> selector = super.getSelector();
        selector.add("redeemway");
        selector.add("buycopies");
        selector.add("iopv");
        selector.add("planrevenue");
        selector.add("intdate");
        selector.add("revenueproject");
        selector.add("sourbillno");
        selector.add("amount");
        selector.add("isrenewal");
        selector.add("product");
        selector.add("finorginfo");
        selector.add("tradechannel");
        selector.add("valuedate");
        selector.add("revenuetype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The grouped total check runs only for batches, and single bills rely on checkAmount.
        // Bills with no source application all fall under key 0, which checkSumAmount skips.
        if (dataEntities.length > 1) {
            Map<Long, List<ExtendedDataEntity>> applyId2BillsMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(r -> getSourceApplyBillId(r.getDataEntity())));
            if (!checkSumAmount(applyId2BillsMap)) {
                // Returning here skips every per-bill check for the whole batch, including bills
                // in groups that were within their limit.
                return;
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finSubscribe = dataEntity.getDataEntity();
            // The source application is looked up again for each bill, even after the batch
            // grouping looked it up.
            DynamicObject sourceApplyBill = TmcBotpHelper.getSourceBill("cim_finsubscribe", finSubscribe.getPkValue(), "cim_finapply");
            // Renewal bills skip the remaining-amount check, because their values are compared
            // with the redeem bill below.
            if (EmptyUtil.isNoEmpty(sourceApplyBill) && !finSubscribe.getBoolean("isrenewal")) {
                //金额校验
                checkAmount(finSubscribe, sourceApplyBill, dataEntity);
            }
            // The renewal check applies only to renewal bills whose source is another
            // subscription. sourbillno is matched against the redeem bill's finbillno number, and
            // only redeem bills flagged as renewals count.
            if (finSubscribe.getBoolean("isrenewal") && "cim_finsubscribe".equals(finSubscribe.getString("sourcebilltype"))) {
                //续期校验
                QFilter qFilter = new QFilter("finbillno.number", "=", finSubscribe.getString("sourbillno"));
                qFilter.and(new QFilter("isrenewal", "=", Boolean.TRUE));
                // Sorting by createtime descending with a limit of one compares only the most
                // recently created matching redeem bill. If none is found, no renewal check is
                // done.
                DynamicObjectCollection redeemBillCol = QueryServiceHelper.query("cim_redeem",
                        "renewalamount,renewalcopies,renewaliopv",
                        qFilter.toArray(), "createtime desc", 1);
                if (EmptyUtil.isNoEmpty(redeemBillCol)) {
                    DynamicObject redeemBill = redeemBillCol.get(0);
                    // Amount redeem compares the amount only, and any other redeem way compares
                    // copies and unit value. compareTo ignores scale, so 100.00 equals 100.
                    if (RedeemWayEnum.isAmountRedeem(finSubscribe.getString("redeemway"))) {
                        if (finSubscribe.getBigDecimal("amount")
                                .compareTo(redeemBill.getBigDecimal("renewalamount")) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("理财金额应等于理财赎回单上的理财续期金额。","FinSubscribeSubmitValidator_13", "tmc-cim-business", new Object[0]));
                        }
                    } else {
                        // A mismatch in copies, in unit value or in both gives the same single
                        // error.
                        if (finSubscribe.getBigDecimal("buycopies")
                                .compareTo(redeemBill.getBigDecimal("renewalcopies")) != 0
                                || finSubscribe.getBigDecimal("iopv")
                                .compareTo(redeemBill.getBigDecimal("renewaliopv")) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("购买份数与单位净值应等于理财赎回单上的续期购买份数与续期单位净值。","FinSubscribeSubmitValidator_14","tmc-cim-business", new Object[0]));
                        }
                    }
                }
            }
            final String redeemWay = finSubscribe.getString("redeemway");
            // Each missing field adds its own error, so one submit reports all missing fields of
            // an amount-redeem bill at once.
            if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
                if (EmptyUtil.isEmpty(finSubscribe.getDynamicObject("revenueproject"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"收益方案\"。","FinSubscribeSubmitValidator_1", "tmc-cim-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(finSubscribe.getBigDecimal("planrevenue"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"预计收益率（%）\"。","FinSubscribeSubmitValidator_2", "tmc-cim-business", new Object[0]));
                }
                final Date intDate = finSubscribe.getDate("intdate");
                if (EmptyUtil.isEmpty(intDate)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"起息日\"。","FinSubscribeSubmitValidator_5","tmc-cim-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(finSubscribe.getString("revenuetype"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“收益类型”。","FinSubscribeSubmitValidator_9", "tmc-cim-business", new Object[0]));
                }
                Date valueDate = finSubscribe.getDate("valuedate");
                // The order check runs only when both dates are set. An interest date equal to the
                // value date passes, because only a strictly earlier interest date gives compareTo
                // < 0.
                if (EmptyUtil.isNoEmpty(valueDate) && EmptyUtil.isNoEmpty(intDate) && intDate.compareTo(valueDate) < 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("起息日必须大于等于理财起始日。","FinSubscribeSubmitValidator_12", "tmc-cim-business", new Object[0]));
                }

            }
            // A redeem way matching neither value gets no required-field checks at all.
            if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
                if (EmptyUtil.isEmpty(finSubscribe.getBigDecimal("buycopies"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"购买份数\"。","FinSubscribeSubmitValidator_3","tmc-cim-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(finSubscribe.getBigDecimal("iopv"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"单位净值\"。","FinSubscribeSubmitValidator_4", "tmc-cim-business", new Object[0]));
                }
            }
            // These two checks run for every bill, whatever errors were added above.
            validateAmountAndProduct(finSubscribe, dataEntity);
            validateAmountScale(finSubscribe, dataEntity);
        }
    }

    /**
     * Returns false at the first application whose bills overflow it, so later groups are not
     * checked. Example: bills of 600 and 500 against a lastamount of 1000 sum to 1100, which is
     * more than 1000, so both bills are flagged.
     */
    private boolean checkSumAmount(Map<Long, List<ExtendedDataEntity>> applyId2BillsMap) {
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : applyId2BillsMap.entrySet()) {
            if (entry.getKey() == 0L) {
                continue;
            }
            DynamicObject applyBill = TmcDataServiceHelper.loadSingle(entry.getKey(), "cim_finapply", "lastamount,buycopies");
            List<ExtendedDataEntity> subScribeList = entry.getValue();
            // The sum starts from zero, and groupingBy never makes an empty group, so each sum
            // covers at least one bill.
            BigDecimal sumAmount = subScribeList.stream().map(s -> s.getDataEntity().getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal lastAmount = applyBill.getBigDecimal("lastamount");
            if (sumAmount.compareTo(lastAmount) > 0) {
                for (ExtendedDataEntity dataEntity : subScribeList) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("本次申购累计金额大于理财申请单的剩余可申购金额，请单个%s。", "FinSubscribeSubmitValidator_8","tmc-cim-business", getOperationName()));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the grouping key: the source application id, or 0 when the bill has no application
     * source.
     */
    private Long getSourceApplyBillId(DynamicObject finSubscribe) {
        DynamicObject sourceBill = TmcBotpHelper.getSourceBill("cim_finsubscribe", finSubscribe.getPkValue(), "cim_finapply");
        if (EmptyUtil.isNoEmpty(sourceBill)) {
            return sourceBill.getLong("id");
        }
        return 0L;
    }

    /**
     * An amount equal to lastamount passes, and only a strictly larger amount is rejected.
     */
    private void checkAmount(DynamicObject finSubscribe, DynamicObject sourceApplyBill, ExtendedDataEntity dataEntity) {
        BigDecimal lastAmount = sourceApplyBill.getBigDecimal("lastamount");
        BigDecimal amount = finSubscribe.getBigDecimal("amount");
        if (amount.compareTo(lastAmount) > 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("本次申购金额大于理财申请单的剩余可申购金额，不能%s。","FinSubscribeSubmitValidator_6", "tmc-cim-business", getOperationName()));
        }
    }

    /**
     * Bills without a product are skipped. Each message the helper returns becomes a separate
     * error on the bill.
     */
    private void validateAmountAndProduct(DynamicObject finSubscribe, ExtendedDataEntity dataEntity) {
        DynamicObject product = finSubscribe.getDynamicObject("product");
        if (EmptyUtil.isEmpty(product)) {
            return;
        }
        List<String> errMsgs = SuperMarketHelper.getValidateProductCardMsgs(finSubscribe, "");
        if (EmptyUtil.isNoEmpty(errMsgs)) {
            for (String errMsg : errMsgs) {
                this.addErrorMessage(dataEntity, errMsg);
            }
        }
    }

    /**
     * 【交易渠道】为【银企直联】时，理财金额最多允许保留两位小数
     */
    private void validateAmountScale(DynamicObject finSubscribe, ExtendedDataEntity dataEntity) {
        // Other channels have no limit on decimal places.
        String tradeChannel = finSubscribe.getString("tradechannel");
        if (!TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
            return;
        }

        BigDecimal amount = finSubscribe.getBigDecimal("amount");
        // Trailing zeros are stripped before counting, so 12.300 becomes 12.3 and passes, while
        // 12.345 keeps three places and fails. toPlainString avoids exponent notation such as
        // 1E+3, which has no dot.
        String amtStr = amount.stripTrailingZeros().toPlainString();
        // A string without a dot is a whole amount and always passes.
        if (amtStr.indexOf('.') > 0) {
            int digits = amtStr.substring(amtStr.indexOf('.') + 1).length();
            if (digits >= 3) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银企直联时，理财金额只能保留两位精度。","FinSubscribeSubmitValidator_11", "tmc-cim-business"));
            }
        }

    }
}
