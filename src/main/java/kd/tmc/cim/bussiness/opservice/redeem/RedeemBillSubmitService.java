/*
 * Submits redeem bills. For each bill it links the redeem bill to its subscription, runs the
 * helper's relation handling, and, when both revenue flags are on, runs the pushrevenue operation
 * on the same bill with the bill's values passed as operation variables. It then removes the
 * redeem-to-revenue link and runs the helper's received-amount and initial write-off steps. After
 * the loop, the apply write-back runs once for the whole batch. If submission fails,
 * handlerException finds the revenue bills downstream of each redeem bill and deletes them.
 */
package kd.tmc.cim.bussiness.opservice.redeem;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 赎回单提交服务
 *
 */
public class RedeemBillSubmitService extends AbstractTmcBizOppService {

    /**
     * Adds the redeem fields that process reads directly to the base selector, along with fields
     * such as recamount, redeemway, bankwriteoffstatus and residuewriteoffamount that process
     * itself never reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("isrevenue");
        selector.add("redeemdate");
        selector.add("realrevenue");
        selector.add("surplusamount");
        selector.add("amount");
        selector.add("ispushrev");
        selector.add("redeemway");
        selector.add("combineinst");
        selector.add("recamount");
        selector.add("redeemapply");
        selector.add("bankwriteoffstatus");
        selector.add("initrealrevenue");
        selector.add("residuewriteoffamount");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject dataEntity : dataEntities) {
            //建立申购单与赎回单的关联关系
            DynamicObject finBillF7 = dataEntity.getDynamicObject("finbillno");
            // The link is saved only when a subscription is referenced, and both primary keys are
            // cast to Long.
            if (EmptyUtil.isNoEmpty(finBillF7)) {
                TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(), (Long)finBillF7.getPkValue(), CimEntityEnum.cim_redeem.getValue(), (Long)dataEntity.getPkValue());
            }
            //建立关联关系
            RedeemBillHelper.dealBotpRelation(dataEntity);
            boolean isRevenue = dataEntity.getBoolean("isrevenue");
            boolean isPushRev = dataEntity.getBoolean("ispushrev");
            // A push needs both flags, so isrevenue true with ispushrev false skips the whole
            // block and goes straight to the amount helpers.
            if(isRevenue && isPushRev){
                //推送赎回收益，赎回单字段值通过操作参数传递
                OperateOption opOption = OperateOption.create();
                // The pushrevenue operation receives the values as strings: the date in yyyy-MM-dd
                // form and the amounts through String.valueOf, which turns a null BigDecimal into
                // the text "null".
                opOption.setVariableValue("redeemDate", DateUtils.formatString(dataEntity.getDate("redeemdate"), "yyyy-MM-dd"));
                opOption.setVariableValue("realRevenue", String.valueOf(dataEntity.getBigDecimal("realrevenue")));
                opOption.setVariableValue("surplusAmount", String.valueOf(dataEntity.getBigDecimal("surplusamount")));
                opOption.setVariableValue("amount", String.valueOf(dataEntity.getBigDecimal("amount")));
                opOption.setVariableValue("combineinst", String.valueOf(dataEntity.getBoolean("combineinst")));
                //设置赎回收益标记
                opOption.setVariableValue("from_redeemrevenue", "true");
                // The operation runs on this redeem bill itself, carrying the options built above.
                TmcOperateServiceHelper.execOperate("pushrevenue", CimEntityEnum.cim_redeem.getValue(), new DynamicObject[]{dataEntity}, opOption);

                //删除赎回单与推送的收益单之间的关联关系
                DynamicObject targetBill = TmcBotpHelper.getTargetBill(CimEntityEnum.cim_redeem.getValue(), dataEntity.getPkValue(), CimEntityEnum.cim_revenue.getValue());
                // The link is removed only when a revenue bill is found as a target; the revenue
                // bill itself is kept.
                if(EmptyUtil.isNoEmpty(targetBill)) {
                    TmcBotpHelper.deleteRation(CimEntityEnum.cim_revenue.getValue(), (Long)dataEntity.getPkValue(), (Long)targetBill.getPkValue());
                }
            }
            // 设置回款金额
            RedeemBillHelper.setRecAmount(dataEntity);
            // Both helpers run for each bill after any revenue push, and the batch-level apply
            // write-back follows once the whole loop ends.
            RedeemBillHelper.writeOffInitAmount(dataEntity);
        }
        // 读取赎回申请单，反写已赎回回款金额
        RedeemBillHelper.writeBackFinApply(dataEntities);
    }

    /**
     * Runs in place of a normal finish when submission fails, and looks up each bill's downstream
     * bills by its id field.
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(CimEntityEnum.cim_redeem.getValue(), new Long[]{bill.getLong("id")});
            deletePushRevenueBill(botpMap);
        }
    }

    /**
     * 提交异常时删除已生成的收益单
     * @param botpMap 下游单据的ID map集合
     */
    private void deletePushRevenueBill(Map<String, HashSet<Long>> botpMap) {
        // Keeps only the entries keyed by the revenue entity and flattens their id sets, so
        // {cim_revenue:[5,7], other:[9]} yields [5,7].
        Object[] downbillIds = botpMap.entrySet().stream().filter(o -> CimEntityEnum.cim_revenue.getValue().equals(o.getKey())).map(Map.Entry::getValue).flatMap(Collection::stream).toArray();
        // No delete call is made when nothing was pushed.
        if (downbillIds.length > 0) {
            TmcOperateServiceHelper.execOperate("delete", CimEntityEnum.cim_revenue.getValue(), downbillIds, OperateOption.create());
        }
    }
}
