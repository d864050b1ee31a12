/*
 * Checks each selected deposit initialization bill before a history release or revenue record is
 * added to it by hand. getSelector adds the status, init flag and hand-entered fields so that
 * validate can read them. validate then adds independent errors, so one bill may collect several
 * messages. Only the revenue check reads the database.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Descripion: 存款历史解活单初始化校验器
 */
public class DepositInitHistoryUpdateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the base selector rather than replacing it, so every field read in validate is
        // part of the loaded entity.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("isinit");
        selector.add("handredeemamt");
        selector.add("handlastredeemdate");
        selector.add("handrevenueamt");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        DynamicObject initBill;
        BigDecimal handRedeemAmt;
        Date lastRedeemDate;
        BigDecimal handRevenueAmt;
        QFilter qFilter;
        for (ExtendedDataEntity extData : dataEntity) {
            initBill = extData.getDataEntity();

            if (!BillStatusEnum.isAudit(initBill.getString("billstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("请选择已审核的单据。", "DepositInitHistoryUpdateValidator_1", "tmc-cim-business", new Object[0]));
            }
            if (!initBill.getBoolean("isinit")) {
                this.addErrorMessage(extData, ResManager.loadKDString("请选择初始化标识为“是”的单据。", "DepositInitHistoryUpdateValidator_2", "tmc-cim-business", new Object[0]));
            }
            // 取解活金额 最后解活日
            handRedeemAmt = initBill.getBigDecimal("handredeemamt");

            lastRedeemDate = initBill.getDate("handlastredeemdate");
            // If both the hand-entered release amount and the last release date are non-empty, the
            // bill is taken to already have a history release. A bill with only one of them filled
            // passes this check.
            if (EmptyUtil.isNoEmpty(handRedeemAmt) && EmptyUtil.isNoEmpty(lastRedeemDate)) {
                this.addErrorMessage(extData, ResManager.loadKDString("该单已补录过初始化解活单。", "DepositInitHistoryUpdateValidator_3", "tmc-cim-business", new Object[0]));
            }
//       汇总收益
            handRevenueAmt = initBill.getBigDecimal("handrevenueamt");
            // Only bills with a hand-entered revenue amount are checked against stored revenue
            // records, so the other bills cause no query.
            if (EmptyUtil.isNoEmpty(handRevenueAmt)) {
                // Matches revenue records whose sourcebillid is this bill's primary key and that
                // are marked as initialization records. Any match means revenue was already added
                // for this bill.
                qFilter = new QFilter("sourcebillid", "=", initBill.getPkValue());
                qFilter.and(new QFilter("isinit", "=", true));
                boolean exists = QueryServiceHelper.exists("cim_dptrevenue", new QFilter[]{qFilter});
                if (exists) {
                    this.addErrorMessage(extData, ResManager.loadKDString("该单已补录过初始化收益单。", "DepositInitHistoryUpdateValidator_4", "tmc-cim-business", new Object[0]));
                }
            }
        }
    }

}
