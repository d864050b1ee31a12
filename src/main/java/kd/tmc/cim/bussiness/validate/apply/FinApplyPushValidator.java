/*
 * Decides which financial applications may be pushed down to a subscription registration. The
 * checks run in order: the apply type must not be redeem, lastamount must be above zero, and the
 * bill must be audited. Only the first failing check adds a message. Bills that pass are then
 * looked up through push relations, and any bill that already has a subscription bill downstream
 * that is not yet audited is rejected.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Each bill gets at most one error, either from the field checks or from the downstream lookup.
 */
public class FinApplyPushValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Loads the fields read by the three ordered checks in validate.
        selector.add("applytype");
        selector.add("lastamount");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject finApply = extendedDataEntity.getDataEntity();
            String applyType = finApply.getString("applytype");
            BigDecimal lastAmount = finApply.getBigDecimal("lastamount");
            if (FinApplyTypeEnum.REDEEM.getValue().equals(applyType)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("申请类型为赎回申请，不允许理财申购登记！",
                        "FinApplyPushValidator_1", "tmc-cim-business"));
            }else if (lastAmount.compareTo(Constants.ZERO) <= 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("剩余可申购金额为0，不允许理财申购登记！",
                        "FinApplyPushValidator_2", "tmc-cim-business"));
            }else if(!BillStatusEnum.isAudit(finApply.getString("billstatus"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("已审核的理财申请单才允许进行理财申购登记。",
                        "FinApplyPushValidator_4", "tmc-cim-business"));
            } else {
                dataEntityList.add(extendedDataEntity);
            }
        }
        // Only bills that passed all three field checks are checked for downstream subscriptions.
        validateExistsDownStream(dataEntityList);
    }

    /**
     * 校验申请下是否存在未审核的下游申购单，返回校验通过的数据
     */
    private List<ExtendedDataEntity> validateExistsDownStream(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        List<Long> applyIdList = dataEntityList.stream().map(ExtendedDataEntity::getDataEntity).map(r -> r.getLong("id")).collect(Collectors.toList());
        //查找未审核的下游申购单
        QFilter qFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        Set<String> includeTargetEntitys = new HashSet<>(8);
        includeTargetEntitys.add("cim_finsubscribe");

        Map<String, QFilter> filterMap = new HashMap(8);
        filterMap.put("cim_finsubscribe", qFilter);
        // The result maps each application id to target entity keys and their bill numbers,
        // limited to cim_finsubscribe bills that match the filter above.
        Map<Long, Map<String, List<String>>> targetBillNoMap = TmcBotpHelper.getTargetBillNoMap("cim_finapply", applyIdList, null, includeTargetEntitys, filterMap);
        // An empty map means no application has a pending subscription, so all of them pass.
        if (EmptyUtil.isEmpty(targetBillNoMap)) {
            return dataEntityList;
        }

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject finApply = extData.getDataEntity();
            Map<String, List<String>> targetMap = targetBillNoMap.get(finApply.getLong("id"));
            // A bill is rejected only when its entry exists and lists at least one
            // cim_finsubscribe bill number.
            if (EmptyUtil.isNoEmpty(targetMap) && EmptyUtil.isNoEmpty(targetMap.get("cim_finsubscribe"))) {
                addErrorMessage(extData, ResManager.loadKDString("申请单下存在未处理的申购单，不允许理财申购登记！",
                        "FinApplyPushValidator_3", "tmc-cim-business"));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }
}
