/*
 * Checks that deposit bills qualify for automatic release. Each deposit runs through every rule
 * independently and collects one message per failed rule, with no early exit. The rules are:
 * audited status, a deposited or partly released business status, no renewal at expiry, expiry
 * today, a fixed investment type, no in-flight renewal bill or unaudited renewal application, and
 * an entity type that matches whether the bill is settlement-centre data.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 定期存款自动解活校验器
 */
public class FixedDepositAutoReleaseValidator extends AbstractTmcBizOppValidator {

	/**
	 * Adds the fields these rules read to the parent's field list; billno is used for the renewal
	 * bill lookup.
	 */
	@Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("bizstatus");
        selector.add("expiredate");
        selector.add("investvarieties");
        selector.add("finorginfo");
        selector.add("billno");
        selector.add("expireredeposit");
        return selector;
    }

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity extData : dataEntity) {
			DynamicObject deposit = extData.getDataEntity();
			// 单据状态已审核
			String billStatus = deposit.getString("billstatus");
			if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
				this.addErrorMessage(extData,
						ResManager.loadKDString("单据状态需是已审核的。", "DepositDealAutoRevenueValidator_1",
								"tmc-cim-business", new Object[0]));
			}
			// 存款业务状态
			String bizStatus = deposit.getString("bizstatus");
			// Only the subscribe_done and subscribe_part business statuses are accepted; every
			// other status gets the message.
			if (!FinServiceStatusEnum.subscribe_done.getValue().equals(bizStatus)
					&& !FinServiceStatusEnum.subscribe_part.getValue().equals(bizStatus)) {
				this.addErrorMessage(extData,
						ResManager.loadKDString("存款业务状态应为已存款或已部分解活。", "DepositDealAutoReleaseValidator_8",
								"tmc-cim-business", new Object[0]));
			}
			// 到期是否续存
			String expireRedeposit = deposit.getString("expireredeposit");
			if (!ExpireRedepositTypeEnum.NOREDEPOSIT.getValue().equals(expireRedeposit)) {
				this.addErrorMessage(extData, ResManager.loadKDString("到期是否续存需是不续存的。", "DepositDealAutoReleaseValidator_7",
						"tmc-cim-business", new Object[0]));
			}
			// 到期日期需等于今日
			Date expireDate = deposit.getDate("expiredate");
			Date currentDate = DateUtils.getCurrentDate();
			// An empty expiry date passes this rule. Otherwise the two Date values must be equal
			// to the millisecond under compareTo, not merely on the same calendar day.
			if (EmptyUtil.isNoEmpty(expireDate) && expireDate.compareTo(currentDate) != 0) {
				this.addErrorMessage(extData, ResManager.loadKDString("解活失败，只有“到期日期”等于今日的存款单才能自动解活。",
						"DepositDealAutoReleaseValidator_1", "tmc-cim-business", new Object[0]));
			}
			// 理财品种->投资类型为定期
			String investType = Optional.ofNullable(deposit.getDynamicObject("investvarieties"))
					.map(r -> r.getString("investtype")).orElse("");
			if (!InvestTypeEnum.isFixed(investType)) {
				this.addErrorMessage(extData, ResManager.loadKDString("解活失败，只有定期存款单才能自动解活。",
						"DepositDealAutoReleaseValidator_2", "tmc-cim-business", new Object[0]));
			}

			// 是否存在在途的续存单
			if (DepositHelper.isExistsRedepositBill(deposit.getString("billno"))) {
				this.addErrorMessage(extData,
						ResManager.loadKDString("解活失败，该存款单存在在途的续存单。", "DepositDealAutoReleaseValidator_5",
								"tmc-cim-business", new Object[0]));
			}
			// An in-flight renewal application is any cim_deposit_apply of type SUBSIST for this
			// deposit whose billstatus is not audited.
			QFilter applyQfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
			applyQfilter.and(new QFilter("applytype", "=", DepositApplyTypeEnum.SUBSIST.getValue()));
			applyQfilter.and(new QFilter("deposit", "=", deposit.getPkValue()));
			if (QueryServiceHelper.exists("cim_deposit_apply", new QFilter[] { applyQfilter })) {
				this.addErrorMessage(extData,
						ResManager.loadKDString("解活失败，该存款单存在在途的续存申请单。", "DepositDealAutoReleaseValidator_6",
								"tmc-cim-business", new Object[0]));
			}
			// 根据当前实体类型进行校验
			this.validateByCurrentEntity(extData, deposit);
		}
	}

	/**
	 * The entity name selects the rule: cim_deposit bills must not be settlement-centre data,
	 * ifm_deposit bills must be, and any other entity name adds no message.
	 */
	private void validateByCurrentEntity(ExtendedDataEntity extData, DynamicObject deposit) {
		String entityName = deposit.getDynamicObjectType().getName();
		if ("cim_deposit".equals(entityName) && DepositHelper.isSettleCenterBill(deposit)) {
			this.addErrorMessage(extData, ResManager.loadKDString("结算中心数据，此处不允许作自动解活。",
					"DepositDealAutoReleaseValidator_3", "tmc-cim-business", new Object[0]));
		} else if ("ifm_deposit".equals(entityName) && !DepositHelper.isSettleCenterBill(deposit)) {
			this.addErrorMessage(extData, ResManager.loadKDString("非结算中心数据，此处不允许自动解活。",
					"DepositDealAutoReleaseValidator_4", "tmc-cim-business", new Object[0]));
		}
	}

}
