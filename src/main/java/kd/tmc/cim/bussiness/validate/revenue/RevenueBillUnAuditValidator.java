/*
 * Checks revenue bills before unaudit. Each bill must be unwritten-off, must not be of the redeem
 * revenue sort, and must be the last revenue bill on its purchase bill. A bill created by
 * initialisation may be unaudited only when the pass_isinit_validate option is set. Bills that
 * pass are then checked for downstream receipt bills, and each stage forwards only the bills it
 * did not reject, so the first failing check gives the only message.
 */
package kd.tmc.cim.bussiness.validate.revenue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description:反审核操作校验器
 */
public class RevenueBillUnAuditValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the fields read below to the base selector so that they are loaded.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("revenuesort");
        selector.add("finbillno");
        selector.add("id");
        selector.add("billno");
        selector.add("isinit");
        selector.add("bankwriteoffstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject revenue = dataEntity.getDataEntity();
            // Only write-off status A passes; every other status is rejected.
            if(!BankWriteOffStatusEnum.A.getValue().equals(revenue.getString("bankwriteoffstatus"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("核销状态须是未核销。", "RevenueBillUnAuditValidator_0",
                        "tmc-cim-business", new Object[]{}));
                continue;
            }
            String revenueSort = revenue.getString("revenuesort");
            if (RevenueSortEnum.redeem_revenue.getValue().equals(revenueSort)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("赎回收益类型的收益单据此处不允许反审核。",
                        "RevenueBillUnAuditValidator_1", "tmc-cim-business", new Object[]{}));
                continue;
            }
            String entityName = revenue.getDataEntityType().getName();
            DynamicObject finbillNoF7 = revenue.getDynamicObject("finbillno");
            // The entity type name selects the data source: "cim_intbill_revenue" gives
            // "interestrev", and any other type gives "revenue". The helper returns a message when
            // the bill cannot be unaudited and an empty value when it may.
            String dataSource = "cim_intbill_revenue".equals(entityName) ? "interestrev" : "revenue";
            String checkRev = RedeemBillHelper.checkIsLastRevenue(finbillNoF7.getPkValue(), revenue, dataSource);
            if (EmptyUtil.isNoEmpty(checkRev)) {
                addErrorMessage(dataEntity, checkRev);
                continue;
            }else{
                //初始化生成的收益单校验
                Map<String, String> opMap =  this.getOption().getVariables();
                // The initialisation check is bypassed when the caller puts any non-empty value
                // under "pass_isinit_validate".
                if(revenue.getBoolean("isinit") && EmptyUtil.isEmpty(opMap.get("pass_isinit_validate"))){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("初始化生成的收益单，只能在申购初始化单操作反审核。",
                                    "RedeemBillUnAuditValidator_8", "tmc-cim-business", new Object[0]));
                    continue;
                }
                dataEntityList.add(dataEntity);
            }

        }
        dataEntityList = validateExistRecBill(dataEntityList);
    }

    /**
     * 校验该收益单是否存在下游收款单，有则不允许反审核
     */
    private List<ExtendedDataEntity> validateExistRecBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        // Bill ids are the keys for looking up downstream bill messages.
        List<Long> revIdList =  dataEntityList.stream().map(r -> r.getDataEntity()).map(r -> r.getLong("id")).collect(Collectors.toList());

        // Only cas_recbill targets are searched. The returned map links a revenue bill id to a
        // ready-made message, and that message becomes the error.
        Set<String> includeTargetEntitys = new HashSet<>(dataEntityList.size());
        includeTargetEntitys.add("cas_recbill");
        //获取下游收款单的提示信息
        Map<Long, String> targetBillMsgMap = TmcBotpHelper.getDirtTargetBillMsgMap("cim_revenue", revIdList,
                null, includeTargetEntitys, null);
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());

        for(ExtendedDataEntity extData : dataEntityList){
            DynamicObject revenue = extData.getDataEntity();
            String msg = targetBillMsgMap.get(revenue.getLong("id"));
            if(EmptyUtil.isNoEmpty(msg)){
                addErrorMessage(extData,msg);
                continue;
            }
            resultList.add(extData);
        }

        return resultList;

    }


}
