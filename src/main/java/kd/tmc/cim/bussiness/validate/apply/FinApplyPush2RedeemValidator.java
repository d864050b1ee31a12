/*
 * Decides which financial applications may be pushed down to a redemption bill. A bill must first
 * be audited, have finservicestatus unhandled, and be of the redeem apply type. Bills that pass
 * these checks are then matched against existing redemption bills in a single query. Any
 * application that already has a downstream redemption gets an error that names that redemption's
 * bill number. Each bill receives at most one message, because the checks run in order.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.cim.common.enums.FinBizStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 理财申请下推赎回单的校验
 **/
public class FinApplyPush2RedeemValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Loads the three fields read by the status and type checks.
        selector.add("billstatus");
        selector.add("applytype");
        selector.add("finservicestatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject finApp = extData.getDataEntity();
            // A bill that is unaudited or not unhandled gets only this message; the apply-type
            // check runs only for bills that pass it.
            if(! BillStatusEnum.isAudit(finApp.getString("billstatus"))
                    || !FinBizStatusEnum.UNHANDLE.getValue().equals(finApp.getString("finservicestatus"))){
                addErrorMessage(extData, ResManager.loadKDString(
                        "赎回申请“已审核”且“未办理”的情况下才能登记赎回单。",
                        "FinApplyPush2RedeemValidator_1", "tmc-cim-business"));
            }else if(!FinApplyTypeEnum.REDEEM.getValue().equals(finApp.getString("applytype"))){
                addErrorMessage(extData, ResManager.loadKDString(
                        "只有申请类型为赎回申请的单据允许下推赎回单。",
                        "FinApplyPush2RedeemValidator_2", "tmc-cim-business"));
            }else {
                dataEntityList.add(extData);
            }
        }
        // Only bills that passed both earlier checks reach the downstream lookup.
        validateExistsDownStream(dataEntityList);
    }

    /**
     * 校验申请是否已存在下游赎回单，返回校验通过的数据
     */
    private List<ExtendedDataEntity> validateExistsDownStream(List<ExtendedDataEntity> dataEntityList) {
        if(EmptyUtil.isEmpty(dataEntityList)){
            return dataEntityList;
        }
        // The application ids collected here feed both halves of the redemption filter below.
        List<Long> applyIdList = dataEntityList.stream().map(ExtendedDataEntity::getDataEntity).map(r -> r.getLong("id")).collect(Collectors.toList());

        //查找下游赎回单
        QFilter qFilter =new QFilter("sourcebillid", "in", applyIdList);
        // A redemption counts as downstream if either its sourcebillid or its redeemapply points
        // at one of these applications.
        qFilter.or(new QFilter("redeemapply", "in", applyIdList));
        DynamicObjectCollection redeemCols = QueryServiceHelper.query("cim_redeem", "id,billno,sourcebillid,redeemapply",new QFilter[]{qFilter} ,"");
        // No matching redemptions means every remaining bill passes.
        if(EmptyUtil.isEmpty(redeemCols)){
            return dataEntityList;
        }

        Map<Long,Long> apply2RedeemMap = new HashMap(redeemCols.size());
        Map<Long,String> redeemId2NoMap = new HashMap(redeemCols.size());
        for(DynamicObject redeem : redeemCols){
            //无来源单据时取赎回申请
            Long applyId = Optional.of(redeem.getLong("sourcebillid"))
                    .filter(id -> id != 0L)
                    .orElseGet(() ->  redeem.getLong("redeemapply"));
            // A sourcebillid of 0 means there is no source bill, so redeemapply is used instead.
            // For example, sourcebillid 0 with redeemapply 42 links the redemption to application
            // 42. When several redemptions map to one application, the last one read wins, and its
            // billno is shown.
            apply2RedeemMap.put(applyId,redeem.getLong("id"));
            redeemId2NoMap.put(redeem.getLong("id"),redeem.getString("billno"));
        }

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for(ExtendedDataEntity extData : dataEntityList){
            DynamicObject applyBill = extData.getDataEntity();
            Long redeemId = apply2RedeemMap.get(applyBill.getLong("id"));
            // A mapped redemption id blocks the push, and the message is filled with that
            // redemption's billno.
            if(EmptyUtil.isNoEmpty(redeemId)){
                addErrorMessage(extData, ResManager.loadKDString("已存在下游的理财赎回单“%1$s”，请勿重复下推。",
                        "FinApplyPush2RedeemValidator_3", "tmc-cim-business",redeemId2NoMap.get(redeemId)));
                continue;
            }
            resultList.add(extData);
        }
        return resultList;
    }


}
