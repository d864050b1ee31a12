/*
 * Checks deposit revenue bills before they are pushed to the settlement center and reports an
 * error on each bill that fails. validate first rejects bills whose confirm status is not
 * waitsubmit or yetreturn, or that are not audited. The rest go through three checks in order: the
 * deposit institution type, open downstream deposit business bills, and the business status of the
 * linked deposit bill. Each check gets the list the previous check returned, so a bill shows at
 * most one error. Each check also returns the same list when it is given an empty one.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DptRevenuePushSettleCenterValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields that the checks below read from each bill, so they are loaded before
     * validate runs.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finorginfo");
        selector.add("billstatus");
        selector.add("confirmstatus");
        selector.add("loanbillno");

        return selector;
    }

    /**
     * Bills that fail the status checks here are never queried again, so the later database
     * lookups only cover bills that are still valid.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject dptRevenue = extendedDataEntity.getDataEntity();
            String confirmStatus = dptRevenue.getString("confirmstatus");

            // The confirm status is tested before the bill status, so a bill that is unconfirmed
            // and unaudited gets only the confirm-status message.
            if (!StringUtils.equalsAny(confirmStatus, "waitsubmit", "yetreturn")) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对待提交或已退回的存款收益处理单进行操作，请重新选择数据。", "DptRevenuePushSettleCenterValidator_4", "tmc-cim-business"));
                continue;
            }

            String billStatus = dptRevenue.getString("billstatus");
            if (!StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue())) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对已审核的存款收益处理单进行操作，请重新选择数据。", "DptRevenuePushSettleCenterValidator_1", "tmc-cim-business"));
                continue;
            }

            dataEntityList.add(extendedDataEntity);
        }

        // 校验存款机构类型
        dataEntityList = validateSettleType(dataEntityList);

        // 校验下推的业务单据
        dataEntityList = validateDownBill(dataEntityList);

        // 业务状态
        validateBizBill(dataEntityList);
    }

    /**
     * 存款机构类型为结算中心时才可推送
     *
     * @param dataEntityList list of ext data
     * @return 返回符合条件的集合
     */
    private List<ExtendedDataEntity> validateSettleType(List<ExtendedDataEntity> dataEntityList) {
        // Returning early avoids an "in" query with an empty id list.
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        // 校验存款机构类型为结算中心
        List<Long> finorgList = dataEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(e -> e.getLong("finorginfo.id"))
                .collect(Collectors.toList());

        // One query loads the institution type for every remaining bill instead of one query per
        // bill.
        DynamicObjectCollection finorgCols = QueryServiceHelper.query(
                "bd_finorginfo",
                "id,finorgtype.type as type",
                new QFilter[]{ new QFilter("id", "in", finorgList) }
        );

        Map<Long, String> id2TypeMap = finorgCols.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("type")));

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject dptRevenue = extData.getDataEntity();
            // If the institution is not found, the type is null and the bill passes. Only a known
            // type other than CLEARINGHOUSE is rejected.
            String type = id2TypeMap.get(dptRevenue.getLong("finorginfo.id"));
            if (EmptyUtil.isNoEmpty(type) && !FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(type)) {
                this.addErrorMessage(extData, ResManager.loadKDString("只能对存款机构为结算中心的存款收益处理单进行操作，请重新选择数据。", "DptRevenuePushSettleCenterValidator_0", "tmc-cim-business"));
                continue;
            }

            resultList.add(extData);
        }

        return resultList;
    }

    /**
     * 存在业务状态不为D的下游业务处理单时不能操作
     *
     * @param dataEntityList list of ext data
     * @return 返回符合条件的集合
     */
    private List<ExtendedDataEntity> validateDownBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        // Downstream bills are looked up by the revenue bill's own primary key under the source
        // entity cim_dptrevenue.
        List<Long> dptRevIdList = dataEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(e -> e.getLong("id"))
                .collect(Collectors.toList());

        // 校验业务状态
        Set<String> includeTargetEntitys = new HashSet<>(8);
        includeTargetEntitys.add("ifm_bizdealbill_deposit");

        Map<String, QFilter> filterMap = new HashMap<>(8);
        // Only ifm_bizdealbill_deposit targets whose bizstatus is not D count. A downstream bill
        // that has reached D does not block the push.
        filterMap.put("ifm_bizdealbill_deposit", new QFilter("bizstatus", "!=", "D"));

        // The returned map is keyed by revenue bill id. A non-empty message means that bill has a
        // blocking downstream bill, and that message is shown to the user as is.
        Map<Long, String> targetBillMsgMap = TmcBotpHelper.getDirtTargetBillMsgMap("cim_dptrevenue", dptRevIdList, null, includeTargetEntitys, filterMap);

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject dptRevenue = extData.getDataEntity();
            String msg = targetBillMsgMap.get(dptRevenue.getLong("id"));
            if (EmptyUtil.isNoEmpty(msg)) {
                this.addErrorMessage(extData, msg);
                continue;
            }

            resultList.add(extData);
        }
        return resultList;
    }

    /**
     * 校验业务状态
     * <p>
     * 关联存款单的业务状态不为“已存款、已部分解活”时不能操作
     *
     * @param dataEntityList 待校验的数据实体
     * @return 符合校验条件的集合
     */
    private List<ExtendedDataEntity> validateBizBill(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }

        // The link to the deposit bill is by bill number (loanbillno), not by id, so cim_deposit
        // is queried on billno.
        List<String> depositNoList = dataEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(e -> e.getString("loanbillno"))
                .collect(Collectors.toList());

        QFilter filter = new QFilter("billno", "in", depositNoList);
        DynamicObjectCollection depositBills = QueryServiceHelper.query("cim_deposit", "billno,bizstatus", new QFilter[]{filter});

        Map<String, String> no2BizMap = depositBills.stream()
                .collect(Collectors.toMap(e -> e.getString("billno"), e -> e.getString("bizstatus")));

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject dptRevenue = extData.getDataEntity();
            // A bill passes when no deposit bill with that number exists, or when its bizstatus is
            // subscribe_done or subscribe_part. For example, any other status found gives the
            // error.
            String bizStatus = no2BizMap.get(dptRevenue.getString("loanbillno"));
            if (EmptyUtil.isNoEmpty(bizStatus)
                    && !StringUtils.equalsAny(bizStatus, FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue())) {
                this.addErrorMessage(extData, ResManager.loadKDString("只能对已存款或已部分解活业务状态的定期（通知）存款单进行操作，请重新选择数据。", "DptRevenuePushSettleCenterValidator_3", "tmc-cim-business"));
                continue;
            }

            resultList.add(extData);
        }

        return resultList;
    }
}
