/*
 * Rolls back a deposit's endpreinstdate when interest pre-accrual bills are un-audited. For each
 * bill, process loads the deposit named by sourcebillid. It then asks queryNearestPreEndDate for
 * the latest date still covered by the other audited, non-written-off PREINT bills or by the
 * deposit's lastrevenuedate. For initial deposits that date is weighed against handendpredate. All
 * changed deposits are saved in one call at the end.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存单预提反审核
 */
public class DepositIntPreUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the pre-accrual fields that process and queryNearestPreEndDate read from each bill
        // being un-audited.
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("prestenddate");
        selector.add("intbatchbillid");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        List<DynamicObject> depositBillList = new ArrayList<>(dataEntities.length);
        for (DynamicObject intPreBill : dataEntities) {
            DynamicObject depositBill = TmcDataServiceHelper.loadSingle(intPreBill.getLong("sourcebillid"), "cim_deposit",
                    "id,endpreinstdate,isinit,handendpredate,lastrevenuedate,accepttransfer,transferdate");
            Date lastPayIntDate = queryNearestPreEndDate(depositBill, intPreBill);

            // Initial deposits keep handendpredate as a floor: the computed date is used only when
            // it exists and handendpredate is either empty or not later than it; otherwise
            // handendpredate is restored, which may itself be empty.
            if (depositBill.getBoolean("isinit")) {//存单为初始化单据的预提撤销处理
                if (null != lastPayIntDate &&
                        (!EmptyUtil.isNoEmpty(depositBill.getDate("handendpredate"))
                                || lastPayIntDate.compareTo(depositBill.getDate("handendpredate")) >= 0)) {
                    depositBill.set("endpreinstdate", lastPayIntDate);
                } else {
                    depositBill.set("endpreinstdate", depositBill.getDate("handendpredate"));
                }
            } else {
                // Non-initial deposits take the computed date as it is, so endpreinstdate becomes
                // null when no other bill and no lastrevenuedate covers the deposit.
                depositBill.set("endpreinstdate", lastPayIntDate);
            }
            depositBillList.add(depositBill);
        }

        // Deposits are loaded one by one inside the loop but written in a single save for the
        // whole batch.
        SaveServiceHelper.save(depositBillList.toArray(new DynamicObject[0]));
    }

    private Date queryNearestPreEndDate(DynamicObject depositBill, DynamicObject intPreBill) {
        //存单的上次预提结束时间
        QFilter qFilter = new QFilter("sourcebillid", "=", depositBill.getLong("id"));
        qFilter.and("id", "!=", intPreBill.getPkValue());//排除当前预提单据
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        qFilter.and("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue());
        DynamicObjectCollection intPreCols = QueryServiceHelper.query(intPreBill.getDataEntityType().getName(), "prestenddate",
                qFilter.toArray(), "prestenddate desc");
        Date minDate = DateUtils.stringToDate("1970-01-01", "yyyy-MM-dd");//最小日期
        // 如果存单为受让，根据转让日期确定最小日期
        minDate = depositBill.getBoolean("accepttransfer") && EmptyUtil.isNoEmpty(depositBill.getDate("transferdate")) ?
                DateUtils.getLastDay(depositBill.getDate("transferdate"), 1) : minDate;
        // The other bills come back sorted by prestenddate descending, so row 0 holds the latest
        // one; its date is shifted by DateUtils.getNextDay with -1. With no such bills the floor
        // date is used instead.
        Date lastPreIntDate = EmptyUtil.isNoEmpty(intPreCols) ? DateUtils.getNextDay(intPreCols.get(0).getDate("prestenddate"), -1) : minDate;
        //存单上的已结息日期
        Date lastRevenueDate = Optional.ofNullable(depositBill.getDate("lastrevenuedate")).orElse(minDate);
        // The later of the two candidates wins. If both are still the plain sentinel floor, the
        // next step turns the result into null; for accepted-transfer deposits the floor comes
        // from transferdate instead, so null results only if that floor equals the sentinel.
        Date lstPayIntDate = lastPreIntDate.compareTo(lastRevenueDate) >= 0 ? lastPreIntDate : lastRevenueDate;
        // 最小日期视为无预提日期
        lstPayIntDate = lstPayIntDate.compareTo(DateUtils.stringToDate("1970-01-01", "yyyy-MM-dd")) == 0 ? null : lstPayIntDate;

        return lstPayIntDate;
    }

}
