/*
 * Pushes each loaded financial subscription down to a revenue bill, then saves, submits and audits
 * the new bills in batch. It stops at the status named by the operation variable billstatus, or
 * after saving if that variable is empty. If the push fails for one subscription, the error is
 * logged and that subscription is skipped. Each stage passes only its successful ids to the next.
 * One option object is shared by all three calls, and WF=TRUE is set on it when the target is
 * audit.
 */
package kd.tmc.cim.bussiness.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 生成理财收益服务
 */
public class FinSubscribeAutoRevenueService extends AbstractTmcBizOppService {

    private static final Log LOG = LogFactory.getLog(FinSubscribeAutoRevenueService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 操作选项，包含保存后状态
        Map<String, String> operationVariable = this.getOperationVariable();

        // 保存后状态
        String revenueBillStatus = "save";
        // The key read here is billstatus; an empty value keeps the save default.
        String status = operationVariable.get("billstatus");
        if (EmptyUtil.isNoEmpty(status)) {
            revenueBillStatus = status;
        }

        //获取理财申购ID
        Object[] finsubIds = Arrays.stream(dataEntities)
                .map(r -> r.getLong("id"))
                .toArray();
        //根据申购ID加载申购单
        DynamicObject[] finsubBills = TmcDataServiceHelper.load(finsubIds, MetadataServiceHelper.getDataEntityType("cim_finsubscribe"));

        // Collects one revenue bill per subscription that pushed without error.
        List<DynamicObject> revenueList = new ArrayList<>(dataEntities.length);
        for (DynamicObject finsub : finsubBills) {
            try {
                //下推
                DynamicObject[] revenueBills = TmcBotpHelper.push(finsub, "cim_revenue");
                // Only the first pushed bill is kept; an empty push result throws and is caught
                // below, skipping this subscription.
                revenueList.add(revenueBills[0]);
            } catch (Exception e) {
                // 异常问题不要中断流程，记录日志即可。
                LOG.error("AutoRevenue Schedule occured an exception: finsubNo={},exception={},e={}", finsub.getString("billno"), e.getMessage(), e);
            }
        }

        OperateOption option = OperateOption.create();
        //保存收益单
        OperationResult saveResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cim_revenue", revenueList.toArray(new DynamicObject[0]), option);
        // The literal "save" is compared here. Any other non-empty status goes on to submit,
        // provided the save result exists and succeeded.
        if("save".equals(revenueBillStatus) || EmptyUtil.isEmpty(saveResult) || !saveResult.isSuccess()){
            return;
        }
        if("audit".equals(revenueBillStatus)) {
            // WF=TRUE reaches both the submit and the audit call, because they share this option.
            option.setVariableValue("WF", "TRUE");
        }
        //提交收益单
        List<Object> revenueIds = saveResult.getSuccessPkIds();
        OperationResult submitResult = TmcOperateServiceHelper.execOperateWithoutThrow("submit", "cim_revenue", revenueIds.toArray(), option);
        //不为审核状态返回
        if(!"audit".equals(revenueBillStatus) || EmptyUtil.isEmpty(submitResult) || !submitResult.isSuccess()){
            return;
        }
        //审核收益单
        revenueIds = submitResult.getSuccessPkIds();
        // Only ids that submitted successfully are audited, and the audit outcome is not
        // inspected.
        TmcOperateServiceHelper.execOperateWithoutThrow("audit", "cim_revenue", revenueIds.toArray(), option);
    }
}
