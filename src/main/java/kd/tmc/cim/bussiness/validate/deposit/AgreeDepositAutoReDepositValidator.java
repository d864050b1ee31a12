/*
 * Checks agreement deposits before the automatic renewal operation. validate runs four checks on
 * each bill in a fixed order and reports only the first one that fails: bill status must be
 * audited, autoredeposit must be true, status must be normal, and enddate must be set. Bills that
 * pass all four go to isExistsDoingRedepositBill. It looks for other cim_agreement_deposit rows
 * that name the bill's billno as srcdepositno, are not yet audited and have normal status, and it
 * blocks the bill when such a row exists.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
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
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * AgreeDepositAutoReDeposit 协议存单_自动续期 操作校验器
 */
public class AgreeDepositAutoReDepositValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Loads every field the checks below read, including billno, which links a deposit to the
        // renewal bills made from it.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("autoredeposit");
        selector.add("status");
        selector.add("enddate");
        selector.add("billno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject agreeDeposit = extData.getDataEntity();
            // Because of the else-if chain, a bill with several problems gets only one message,
            // the first in this order.
            if (!StringUtils.equals(BillStatusEnum.AUDIT.getValue(), agreeDeposit.getString("billstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有单据状态为已审核的单据才允许续期。", "AgreeDepositAutoReDepositValidator_1", "tmc-cim-business", new Object[0]));
            } else if (!agreeDeposit.getBoolean("autoredeposit")) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有到期自动延期为是的单据才允许续期。", "AgreeDepositAutoReDepositValidator_2", "tmc-cim-business", new Object[0]));
            } else if (!AgreeDepositStatusEnum.isNormal(agreeDeposit.getString("status"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有协议状态为正常的单据才允许续期。", "AgreeDepositAutoReDepositValidator_3", "tmc-cim-business", new Object[0]));
            } else if (EmptyUtil.isEmpty(agreeDeposit.getDate("enddate"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有协议结束日期不为空的单据才允许续期。", "AgreeDepositAutoReDepositValidator_4", "tmc-cim-business", new Object[0]));
            } else {
                dataEntityList.add(extData);
            }
        }
        // Only bills that passed the field checks are queried, so a bill never gets both a field
        // error and an in-progress renewal error.
        this.isExistsDoingRedepositBill(dataEntityList);
    }

    private List<ExtendedDataEntity> isExistsDoingRedepositBill(List<ExtendedDataEntity> dataEntityList) {
        // If every bill failed the field checks, no query is made.
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<String> srcDepNoList = dataEntityList.stream()
                .map(r -> r.getDataEntity())
                .map(r -> r.getString("billno"))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(srcDepNoList)) {
            return dataEntityList;
        }

        QFilter qFilter = new QFilter("srcdepositno", "in", srcDepNoList);
        // A row that is not audited but still has normal status counts as a renewal in progress,
        // while audited renewals do not block.
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("status", "=", AgreeDepositStatusEnum.NORMAL.getValue()));
        DynamicObjectCollection dbCols = QueryServiceHelper.query("cim_agreement_deposit", "billno,srcdepositno", new QFilter[]{qFilter});
        // The merge function keeps the later row when two renewal bills share a srcdepositno,
        // which avoids the exception toMap throws on duplicate keys; only whether a key is present
        // matters here.
        Map<String, String> src2NoMap = dbCols.stream().collect(Collectors.toMap(r -> r.getString("srcdepositno"), r -> r.getString("billno"), (r1, r2) -> r2));

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject agreeDeposit = extData.getDataEntity();
            // Example: a selected deposit D1 and an unaudited normal row with srcdepositno D1 and
            // billno D2 give D2 here, so D1 is blocked.
            String dbRedepNo = src2NoMap.get(agreeDeposit.getString("billno"));
            if (EmptyUtil.isNoEmpty(dbRedepNo)) {
                this.addErrorMessage(extData, ResManager.loadKDString("已存在在途的续期单。", "AgreeDepositAutoReDepositValidator_5", "tmc-cim-business", new Object[0]));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

}
