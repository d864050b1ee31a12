/*
 * Checks redemption bills before save in three stages, each taking only the bills that passed the
 * one before. The first stage checks required fields and compares the redemption date with the
 * purchase bill's last income date or purchase date. The second stage rejects dates earlier than
 * the last redemption recorded for the same purchase bill. The third stage rejects a bill when its
 * purchase bill already has a redemption in process. Both later stages look up their data once for
 * the whole list through RedeemBillHelper, so a bill ends up with errors from one stage only,
 * except that the first stage can add several at once.
 */
package kd.tmc.cim.bussiness.validate.redeem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RedeemBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("redeemdate");
        selector.add("redeemway");
        selector.add("amount");
        selector.add("copies");
        selector.add("iopv");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // 1. 简单校验
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Every simple check runs even after one fails, so the user sees all field errors
            // together; a failed bill then skips the database-backed stages.
            boolean isPass = this.someSimpleValidate(dataEntity);
            if (isPass) {
                dataEntityList.add(dataEntity);
            }
        }

        // 2. 赎回日期校验
        dataEntityList = this.validateRedeemDate(dataEntityList);

        // 3. 流程中赎回单校验
        this.validateExistDoingRedeem(dataEntityList);

    }

    /**
     * 赎回日期须大于等于同一申购单上一次的赎回日期
     */
    private List<ExtendedDataEntity> validateRedeemDate(List<ExtendedDataEntity> dataEntityList) {

        // Returns at once when nothing passed the simple checks, so the helper is never called
        // with an empty id list.
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<Long> finIdList = dataEntityList.stream()
                .map(r -> r.getDataEntity()).map(r -> r.getDynamicObject("finbillno")).map(r -> r.getLong("id"))
                .collect(Collectors.toList());

        // The returned map is keyed by purchase bill id; a purchase bill with no entry has no
        // earlier redemption date to compare against.
        Map<Long, Date> id2DateMap = RedeemBillHelper.checkLastRedeemDate(finIdList);

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject redeem = extData.getDataEntity();

            Date lastRedeemDate = id2DateMap.get(redeem.getLong("finbillno.id"));
            // before() is strict, so a date equal to the last redemption date passes. For example,
            // with a last date of 2 March, a redemption on 2 March is accepted but one on 1 March
            // is rejected.
            if (EmptyUtil.isNoEmpty(lastRedeemDate) && redeem.getDate("redeemdate").before(lastRedeemDate)) {
                this.addErrorMessage(extData, String.format(ResManager.loadKDString("赎回日期必须大于等于上一次的赎回日期[%s]。",
                    "RedeemBillSaveValidator_1", "tmc-cim-business", new Object[0]), DateUtils.formatString(lastRedeemDate, "yyyy-MM-dd")));
            } else {
                resultList.add(extData);
            }
        }

        return resultList;
    }

    /**
     * 不允许同一个申购单下存在流程中的赎回单
     */
    private List<ExtendedDataEntity> validateExistDoingRedeem(List<ExtendedDataEntity> dataEntityList) {

        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        // Any value in this map for the bill's purchase bill id is taken to mean an in-process
        // redemption, and the bill is rejected.
        Map<Long, Long> fin2RedMap = RedeemBillHelper.getFinRedMapFromDb(dataEntityList);

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject redeem = extData.getDataEntity();

            Long dbRedeemId = fin2RedMap.get(redeem.getLong("finbillno.id"));
            if (EmptyUtil.isNoEmpty(dbRedeemId)) {
                this.addErrorMessage(extData, ResManager.loadKDString("申购单下存在流程中的赎回单记录未处理，不能保存。",
                    "RedeemBillSaveValidator_6", "tmc-cim-business", new Object[0]));
            } else {
                resultList.add(extData);
            }
        }

        return resultList;
    }

    /**
     * 赎回方式为赎回金额的，赎回金额必填；
     * 赎回方式为赎回份数的，赎回份数、单位净值必填；
     * 赎回日期须晚于上次收益日或申购日期
     */
    private boolean someSimpleValidate(ExtendedDataEntity dataEntity) {
        boolean isPass = true;
        DynamicObject redeem = dataEntity.getDataEntity();

        // 1. 必填项校验
        String redeemWay = redeem.getString("redeemway");
        String tradeChannel = redeem.getString("tradechannel");

        // Amount redemption needs only amount. Copies redemption needs copies, and also iopv
        // unless the trade channel is the ONLINE value. Any other redemption way requires neither.
        if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
            BigDecimal amount = redeem.getBigDecimal("amount");
            if (EmptyUtil.isEmpty(amount)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"赎回金额\"。",
                    "RedeemBillSaveValidator_3", "tmc-cim-business", new Object[0]));
                isPass = false;
            }
        }
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal copies = redeem.getBigDecimal("copies");
            if (EmptyUtil.isEmpty(copies)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"赎回份数\"。",
                    "RedeemBillSaveValidator_4", "tmc-cim-business", new Object[0]));
                isPass = false;
            }

            BigDecimal iopv = redeem.getBigDecimal("iopv");
            if (EmptyUtil.isEmpty(iopv) && !TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"单位净值\"。",
                    "RedeemBillSaveValidator_5", "tmc-cim-business", new Object[0]));
                isPass = false;
            }
        }

        // 2. 赎回日期须晚于上次收益日
        Date redeemDate = redeem.getDate("redeemdate");
        DynamicObject finBill = redeem.getDynamicObject("finbillno");
        Date lastEndIntDate = finBill.getDate("endinstdate");

        // Applies only when both dates are present. The comparison is <= 0, so a redemption dated
        // on the last income date itself fails; it must fall at least one day later.
        if (!(EmptyUtil.isAnyoneEmpty(redeemDate, lastEndIntDate)) && redeemDate.compareTo(lastEndIntDate) <= 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("赎回单的赎回日期必须大于当前申购单的上次收益日%s。",
                "RedeemBillSaveValidator_7", "tmc-cim-business", new Object[0]), DateUtils.formatString(lastEndIntDate, "yyyy-MM-dd")));
            isPass = false;
        }

        // 3. 赎回日期校验
        Date purchaseDate = finBill.getDate("purchasedate");
        // Setting the option variable pass_isinit_validate skips the purchase-date check below,
        // but no other check.
        Map<String, String> opMap = this.getOption().getVariables();

        // Used only when the purchase bill has no last income date. The redemption must then fall
        // strictly after purchasedate, so a redemption on the purchase date is rejected.
        if (lastEndIntDate == null && redeemDate != null && !redeemDate.after(purchaseDate)
                && EmptyUtil.isEmpty(opMap.get("pass_isinit_validate"))) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("赎回单的赎回日期必须大于当前申购单的申购日期%s。",
                "RedeemBillSaveValidator_2", "tmc-cim-business", new Object[0]), DateUtils.formatString(purchaseDate, "yyyy-MM-dd")));
            isPass = false;
        }

        return isPass;
    }

}
