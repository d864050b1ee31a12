/*
 * Recomputes revenue on submit and triggers automatic red write-off of earlier accrual bills,
 * unless "redwriteoffop" is set. For each bill, plain revenue-sort bills get interest recomputed,
 * unless the operation came from an interest batch ("intbatch"). Then, if the bill qualifies,
 * still-open audited accrual bills of the same fin bill are red-written-off through a separate
 * "redwriteoff" operation. writeOffInitAmount runs last for every bill. getSelector loads the
 * entry fields the calculation fills.
 */
package kd.tmc.cim.bussiness.opservice.revenue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.OperaTypeEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.IntBillBatchHelper;
import kd.tmc.cim.common.helper.RevenueBillHelper;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RevenueBillSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("revenuesort");
        selector.add("revenuestartdate");
        selector.add("revenueenddate");
        selector.add("expiredate");
        selector.add("revenueamount");
        selector.add("entrys");
        selector.add("entrys.seq");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("days");
        selector.add("finamount");
        selector.add("eplanrevenue");
        selector.add("convertdays");
        selector.add("erevenueamount");
        selector.add("datasource");
        selector.add("amount");
        selector.add("bankwriteoffstatus");
        selector.add("residuewriteoffamount");
        selector.add("initrealrevenue");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        if (getOperationVariable().containsKey("redwriteoffop")) {
            return;
        }
        // With "intbatch" set, no bill is recomputed, but the red write-off check and
        // writeOffInitAmount still run for each one.
        boolean isFromIntBatch = getOperationVariable().containsKey("intbatch");
        for (DynamicObject dataEntitie : dataEntities) {
            String revenueSort = dataEntitie.getString("revenuesort");
            if (!isFromIntBatch && RevenueSortEnum.revenue.getValue().equals(revenueSort)) {
                createByNormalSubmit(dataEntitie);
            }
            dealAutoRedWriteOff(dataEntitie);
            // 已核销金额、初始已核销金额
            RevenueBillHelper.writeOffInitAmount(dataEntitie);
        }
    }

    private void createByNormalSubmit(DynamicObject dataEntitie) {
        DynamicObject finBillNoF7 = dataEntitie.getDynamicObject("finbillno");
        if (EmptyUtil.isEmpty(finBillNoF7)) {
            return;
        }
        if ("cim_revenue".equals(dataEntitie.getDynamicObjectType().getName())) {
            FinSubscribeHelper.bindRev2FinsubBotpRelation(dataEntitie, finBillNoF7);
        }
        Date beginDate = dataEntitie.getDate("revenuestartdate");
        Date endDate = dataEntitie.getDate("expiredate");
        IntBillInfo intBill = null;
        // cim_intbill_revenue bills use callPreInt while all other types use callInt; the relation
        // binding above applies only to cim_revenue.
        if ("cim_intbill_revenue".equals(dataEntitie.getDynamicObjectType().getName())) {
            intBill = RevenueCalcHelper.callPreInt((Long) finBillNoF7.getPkValue(), beginDate, endDate);
        } else {
            intBill = RevenueCalcHelper.callInt((Long) finBillNoF7.getPkValue(), beginDate, endDate);
        }
        if (intBill != null) {
            dataEntitie.set("revenueamount", intBill.getAmount());
            DynamicObjectCollection entrys = dataEntitie.getDynamicObjectCollection("entrys");
            if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
                RevenueCalcHelper.addDetail(entrys, intBill.getDetails());
            }
        }
    }

    /**
     * 自动红冲同一理财申购单下已审核且未核销的预提收益单
     */
    private void dealAutoRedWriteOff(DynamicObject dataEntitie) {
        // Both datasource and operatype must equal INTERESTREV; if either differs, nothing is
        // written off.
        if (!OperaTypeEnum.INTERESTREV.getValue().equals(dataEntitie.getString("datasource")) ||
                !OperaTypeEnum.INTERESTREV.getValue().equals(dataEntitie.getString("operatype"))) {
            return;
        }
        if (!IntBillBatchHelper.isAutoWriteRed(dataEntitie)) {
            return;
        }
        // Matches bills of the same fin bill that are audited, not yet written off and sourced
        // from INTERESTREV; only their ids are loaded, since only primary keys are needed.
        QFilter filter = new QFilter("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue());
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("datasource", "=", OperaTypeEnum.INTERESTREV.getValue());
        filter.and("finbillno", "=", dataEntitie.getDynamicObject("finbillno").getPkValue());
        DynamicObject[] unWriteOffPreIntBills = TmcDataServiceHelper.load("cim_intbill_revenue", "id", filter.toArray());
        if (EmptyUtil.isEmpty(unWriteOffPreIntBills)) {
            return;
        }
        // The red write-off operation is told it is automatic and receives the current bill's id
        // as "batchnoid".
        OperateOption operate = OperateOption.create();
        operate.setVariableValue("autoredwriteoff", "true");
        operate.setVariableValue("batchnoid", String.valueOf(dataEntitie.getLong("id")));
        // All matched ids go to a single execOperate call rather than one call per bill.
        Object[] ids = Arrays.stream(unWriteOffPreIntBills).map(DataEntityBase::getPkValue).toArray();
        TmcOperateServiceHelper.execOperate("redwriteoff", "cim_intbill_revenue", ids, operate);
    }

}
