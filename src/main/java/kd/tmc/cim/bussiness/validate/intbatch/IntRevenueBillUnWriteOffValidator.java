/*
 * Blocks reversing a write-off on an interest-accrual bill when a newer accrual bill already
 * exists for the same purchase bill. validate passes every bill to one check. That check gathers
 * the purchase bill ids, loads all matching INTERESTREV revenue bills in one query and picks the
 * most recently created one per purchase bill. A bill fails unless that latest record is the one
 * named in its writeoffpreintbillid, or the operation carries a "back" variable.
 */
package kd.tmc.cim.bussiness.validate.intbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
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
import kd.tmc.cim.common.enums.OperaTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class IntRevenueBillUnWriteOffValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("revenuestartdate");
        selector.add("writeoffpreintbillid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        this.validateExistFuturePreInt(dataEntities);

    }

    /**
     * 冲销的须是申购单下最新创建的预提单，否则不能反冲销
     */
    private List<ExtendedDataEntity> validateExistFuturePreInt(ExtendedDataEntity[] dataEntities) {
        // Collects the id of each bill's finbillno reference; each bill must have that reference
        // set.
        List<Long> preIntIdList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(r -> r.getDynamicObject("finbillno"))
                .map(r -> r.getLong("id"))
                .collect(Collectors.toList());

        // Both operatype and datasource must equal the INTERESTREV value for a record to count as
        // a candidate later accrual.
        QFilter qFilter = new QFilter("operatype", "=", OperaTypeEnum.INTERESTREV.getValue());
        qFilter.and("datasource", "=", OperaTypeEnum.INTERESTREV.getValue());
        qFilter.and("finbillno", "in", preIntIdList);
        DynamicObjectCollection dbBills = QueryServiceHelper.query("cim_intbill_revenue",
                "id,finbillno,createtime", qFilter.toArray(), "");

        // Groups the candidates by purchase bill id, then sorts each group by createtime, newest
        // first. The first element is the latest accrual, so each group always has at least one
        // element.
        Map<Long, List<DynamicObject>> finId2DynMap = dbBills.stream()
                .collect(Collectors.groupingBy(r -> r.getLong("finbillno")));
        Map<Long, Long> findId2PreMap = new HashMap<>(finId2DynMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : finId2DynMap.entrySet()) {
            List<DynamicObject> preIntBills = entry.getValue();
            List<DynamicObject> sortedList = preIntBills.stream()
                    .sorted(Comparator.comparing(r -> r.getDate("createtime"), Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            findId2PreMap.put(entry.getKey(), sortedList.get(0).getLong("id"));
        }

        // 处理校验结果
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntities.length);
        // Any non-empty "back" option variable turns off the check and every bill passes.
        String backPara = this.getOption().getVariables().get("back");
        for (ExtendedDataEntity extData : dataEntities) {
            DynamicObject preInt = extData.getDataEntity();
            Long lastPreIntId = findId2PreMap.get(preInt.getLong("finbillno.id"));

            // Fails only when a latest record exists and differs from writeoffpreintbillid. For
            // example, if purchase bill 7 has accruals 11 (older) and 12 (newer), a bill whose
            // writeoffpreintbillid is 11 is rejected, while 12 passes. A purchase bill with no
            // candidates is never blocked.
            if (EmptyUtil.isEmpty(backPara) && EmptyUtil.isNoEmpty(lastPreIntId)
                    && !lastPreIntId.equals(preInt.getLong("writeoffpreintbillid"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("已存在后续预提单不能反冲销。",
                    "IntRevenueBillUnWriteOffValidator_1", "tmc-cim-business", new Object[0]));
            } else {
                resultList.add(extData);
            }
        }

        return resultList;
    }

}
