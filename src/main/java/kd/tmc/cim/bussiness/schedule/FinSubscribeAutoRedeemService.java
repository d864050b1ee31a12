/*
 * Pushes each loaded financial subscription bill down to a redemption bill and, when the product
 * has an adjust rule and the bill has work calendars, moves the redemption date and recomputes the
 * expiry. The new bills are then saved, submitted and audited in batch, up to the status given by
 * the operation variable billstatus_param, which defaults to the save status. If a push or
 * adjustment fails for one subscription, the error is logged and that bill is skipped, so the rest
 * of the batch still runs. Each later stage acts only on the ids that succeeded in the stage
 * before it.
 */
package kd.tmc.cim.bussiness.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 生成理财赎回服务
 */
public class FinSubscribeAutoRedeemService extends AbstractTmcBizOppService {

    private static final Log LOG = LogFactory.getLog(FinSubscribeAutoRedeemService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 操作选项，包含保存后状态
        Map<String, String> opMap = getOperationVariable();
        String redeemBillStatus = BillStatusEnum.SAVE.getValue();
        // Any non-empty value replaces the default; a missing or empty variable leaves the new
        // bills saved only.
        String billstatusParam = opMap.get("billstatus_param");
        if (EmptyUtil.isNoEmpty(billstatusParam)) {
            redeemBillStatus = billstatusParam;
        }

        //获取理财申购ID
        Object[] finsubIds = Arrays.stream(dataEntities)
                .map(r -> r.getLong("id"))
                .toArray();
        //根据申购ID加载申购单
        DynamicObject[] finsubBills = TmcDataServiceHelper.load(finsubIds, MetadataServiceHelper.getDataEntityType("cim_finsubscribe"));

        // Holds one redemption bill for each subscription that converted without error; failed
        // subscriptions are simply absent.
        List<DynamicObject> redeemList = new ArrayList<>(dataEntities.length);
        for (DynamicObject finsub : finsubBills) {
            try {
                //理财赎回
                DynamicObject[] redeemBills = TmcBotpHelper.push(finsub, "cim_redeem");
                // Only the first pushed bill is used; an empty push result throws here and is
                // caught below like any other failure.
                DynamicObject redeemBill = redeemBills[0];

                //获取理财申购相关参数
                String redeemRule = Optional.ofNullable(finsub.getDynamicObject("productfactory")).map(r -> r.getString("graceadjustrule")).orElse("");
                DynamicObjectCollection workCalendars = finsub.getDynamicObjectCollection("workcalendar");

                // Dates are adjusted only when there is both a grace adjust rule and at least one
                // work calendar; otherwise the dates from the push stay. A rule string that is not
                // an AdjustMethodEnum constant makes valueOf throw, and that bill is skipped.
                if(EmptyUtil.isNoEmpty(redeemRule) && EmptyUtil.isNoEmpty(workCalendars)){
                    //赎回调节法则
                    AdjustMethodEnum adjustMethod = AdjustMethodEnum.valueOf(redeemRule);
                    //到期日
                    Date expireDate = finsub.getDate("expiredate");
                    //根据调节法则调整赎回日
                    Date adjustExpireDate = TermHelper.callAdjustSettleDate(workCalendars,expireDate,adjustMethod);
                    redeemBill.set("redeemdate",adjustExpireDate);
                    //调整赎回日后按赎回模式重计算到期日
                    int redeemPattern = redeemBill.getInt("redeempattern");
                    // The expiry is derived from the adjusted redemption date and the bill's
                    // redeempattern, so it must be set after redeemdate changes.
                    redeemBill.set("expiredate",DateUtils.getNextDay(adjustExpireDate ,redeemPattern));
                }
                redeemList.add(redeemBill);
            } catch (Exception e) {
                // 异常问题不要中断流程，记录日志即可。
                LOG.error("AutoRedeem Schedule occured an exception: finsubNo={},exception={},e={}", finsub.getString("billno"), e.getMessage(), e);
            }
        }

        OperateOption option = OperateOption.create();
        //保存赎回
        OperationResult saveResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cim_redeem", redeemList.toArray(new DynamicObject[0]), option);
        // Stops after saving when the target is the save status, or when the save result is
        // missing or unsuccessful.
        if(BillStatusEnum.SAVE.getValue().equals(redeemBillStatus) || EmptyUtil.isEmpty(saveResult) || !saveResult.isSuccess()){
            return;
        }
        if("audit".equals(redeemBillStatus)) {
            // WF=TRUE is set on the shared option only for audit targets, and both the submit and
            // audit calls below receive it.
            option.setVariableValue("WF", "TRUE");
        }
        //提交赎回
        List<Object> redeemIds = saveResult.getSuccessPkIds();
        // Only primary keys that saved successfully are submitted.
        OperationResult submitResult = TmcOperateServiceHelper.execOperateWithoutThrow("submit", "cim_redeem", redeemIds.toArray(), option);
        //不自动审核时返回
        if(!BillStatusEnum.isAudit(redeemBillStatus) || EmptyUtil.isEmpty(submitResult) || !submitResult.isSuccess()){
            return;
        }
        //审核赎回
        redeemIds = submitResult.getSuccessPkIds();
        // Only ids that submitted successfully are audited; the audit result is not examined.
        TmcOperateServiceHelper.execOperateWithoutThrow("audit", "cim_redeem", redeemIds.toArray(), option);
    }
}
