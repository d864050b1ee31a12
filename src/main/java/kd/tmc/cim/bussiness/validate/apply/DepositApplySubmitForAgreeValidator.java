/*
 * Checks deposit applications of the agreement type before they are submitted. Each one needs a
 * bankacct, and its deposit institution must not be of the clearing-house type. Applications of
 * other types are skipped without any message. A bill that fails the account check is dropped
 * before the institution check, so each bill gets at most one of the two messages. Institution
 * types for all remaining bills are fetched in one query.
 */
package kd.tmc.cim.bussiness.validate.apply;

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
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 办理存款协定申请的约束校验
 **/
public class DepositApplySubmitForAgreeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the three fields that validate reads, so they are loaded with the bills.
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("bankacct");
        selector.add("finorginfo");
        return selector;
    }

    @Override
    public void validate (ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for(ExtendedDataEntity extData : dataEntity){
            DynamicObject apply = extData.getDataEntity();
            // Only agreement applications are checked; every other apply type passes untouched.
            if(!DepositApplyTypeEnum.isAgree(apply.getString("applytype"))){
                continue;
            }
            //协定账号必填
            if(EmptyUtil.isEmpty(apply.getDynamicObject("bankacct"))){
                addErrorMessage(extData, ResManager.loadKDString("协定账号不能为空。", "DepositApplySubmitForAgreeValidator_1", "tmc-cim-business"));
                continue;
            }
            dataEntityList.add(extData);
        }
        //存款机构不能为结算中心类型
        validateFinorgNotSc(dataEntityList);
    }

    /**
     * Returns the bills that pass; a bill whose institution is a clearing house gets an error and
     * is left out.
     */
    private List<ExtendedDataEntity> validateFinorgNotSc(List<ExtendedDataEntity> dataEntityList) {
        if(EmptyUtil.isEmpty(dataEntityList)){
            return dataEntityList;
        }
        List<Long> finOrgIdList = dataEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity).map(r -> r.getLong("finorginfo.id"))
                .collect(Collectors.toList());
        if(EmptyUtil.isEmpty(finOrgIdList)){
            return dataEntityList;
        }

        // Looks up the type of every referenced institution in a single query filtered by id.
        DynamicObjectCollection finOrgBill = QueryServiceHelper.query("bd_finorginfo","id,finorgtype.type as type", new QFilter[]{new QFilter("id", "in",finOrgIdList)});
        // An institution id that is absent from the result maps to null, and the type check below
        // lets that bill pass.
        Map<Long,String> id2TypeMap = finOrgBill.stream().collect(Collectors.toMap(r -> r.getLong("id"),r -> r.getString("type")));

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for(ExtendedDataEntity extData : dataEntityList){
            DynamicObject apply = extData.getDataEntity();
            String type = id2TypeMap.get(apply.getLong("finorginfo.id"));
            // For example, if institution 7 has the clearing-house type, every application
            // pointing at 7 gets the error; other types pass.
            if(EmptyUtil.isNoEmpty(type) && FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(type)){
                addErrorMessage(extData, ResManager.loadKDString("请选择非结算中心类型的存款机构。", "DepositApplySubmitForAgreeValidator_2", "tmc-cim-business"));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }

}
