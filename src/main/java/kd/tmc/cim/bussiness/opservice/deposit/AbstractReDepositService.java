/*
 * Builds reinvestment bills by cloning each selected deposit bill, letting the subclass fill its
 * own values through setExtValue, and then resetting the shared lifecycle, amount and audit
 * fields. If a user operates on one bill and there are no validation errors, the clone is
 * serialized into reDepositBills instead of being saved. onReturnOperation then hands that payload
 * back in place of the success ids. In every other case the clones are saved, and when no user
 * flag is present they can also be submitted and audited, as the billstatus_param variable
 * directs. onReturnOperation only reads what process collected, so process must run first.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractReDepositService extends AbstractTmcBizOppService {

    /**
     * Instance state written by process and read by onReturnOperation; it stays empty whenever the
     * clones were saved instead of serialized.
     */
    private List<Object> reDepositBills = new ArrayList<>();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The bills are reloaded by primary key so that the clones carry every field, not only the
        // selector's fields. All ids are loaded with the entity type of the first entity.
        Object[] billIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dataEntities[0].getDynamicObjectType().getName());
        DynamicObject[] depositBills = TmcDataServiceHelper.load(billIds, entityType);

        List<DynamicObject> newDepositBills = new ArrayList<>(depositBills.length);
        for (DynamicObject depositBill : depositBills) {
            // The clone's values come from setRedepositBillValues. It calls the subclass hook
            // first and the common assignments afterwards, so those common fields always win.
            DynamicObject newDepositBill = TmcDataServiceHelper.clone(depositBill);
            setRedepositBillValues(newDepositBill, depositBill);

            newDepositBills.add(newDepositBill);
        }
        // Here the variable must have a non-empty value, while saveRedepositBill only checks
        // whether the key is present.
        String operateByUser = getOperationVariable().get("OPERATE_BY_USER");
        List<ValidateResult> validateErrors = getOperationResult().getValidateResult().getValidateErrors();

        // 用户手工操作单张单据时，不保存，将序列化后的再投资单返回给界面
        if (dataEntities.length == 1 && EmptyUtil.isEmpty(validateErrors) && EmptyUtil.isNoEmpty(operateByUser)) {
            // The list, which has one element here, is serialized as a whole and stored as one
            // entry.
            reDepositBills.add(DynamicObjectSerializeUtil.serialize(newDepositBills.toArray(), entityType));
        } else {
            saveRedepositBill(newDepositBills);
        }
    }

    private void saveRedepositBill(List<DynamicObject> newDepositBills) {
        if (EmptyUtil.isNoEmpty(newDepositBills)) {
            Map<String, String> opMap = this.getOperationVariable();
            // All clones share one entity name, because they come from bills loaded with a single
            // entity type.
            String entityName = newDepositBills.get(0).getDataEntityType().getName();
            // 保存再投资单
            OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", entityName, newDepositBills.toArray(new DynamicObject[0]), OperateOption.create());

            // Only ids that saved successfully go on to submit and audit, so a clone that fails to
            // save goes no further.
            List<Object> redepositIds = saveResult.getSuccessPkIds();
            // Submit and audit run only when the operation carries no OPERATE_BY_USER key. A user
            // batch stops after the save.
            if (!opMap.containsKey("OPERATE_BY_USER")) {// 提交处理
                // The target status defaults to SAVE. For example, without billstatus_param the
                // bills stay saved. With billstatus_param set to the AUDIT value they are saved,
                // then submitted with WF set to TRUE, then audited.
                String redepositBillStatus = BillStatusEnum.SAVE.getValue();
                String billstatusParam = opMap.get("billstatus_param");
                if (EmptyUtil.isNoEmpty(billstatusParam)) {
                    redepositBillStatus = billstatusParam;
                }
                // Nothing more is done when the target is SAVE or when no clone saved
                // successfully.
                if (BillStatusEnum.SAVE.getValue().equals(redepositBillStatus) || EmptyUtil.isEmpty(redepositIds))
                    return;
                OperateOption option = OperateOption.create();
                if (BillStatusEnum.AUDIT.getValue().equals(redepositBillStatus)) {
                    // The same option object is passed to both submit and audit, so both calls
                    // carry WF only when the target is AUDIT.
                    option.setVariableValue("WF", "TRUE");
                }
                OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", entityName, redepositIds.toArray(), option);
                // 审核处理
                if (BillStatusEnum.AUDIT.getValue().equals(redepositBillStatus) && EmptyUtil.isNoEmpty(submitResult) && submitResult.isSuccess()) {
                    TmcOperateServiceHelper.execOperate("audit", entityName, submitResult.getSuccessPkIds().toArray(), option);
                }
            }
        }
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // The success ids are replaced only when the operation succeeded and process stored a
        // serialized bill. The caller then reads the unsaved bill from this list instead of from
        // primary keys.
        if(getOperationResult().isSuccess() && EmptyUtil.isNoEmpty(reDepositBills)){
            e.setSuccessPkIds(reDepositBills);
        }
    }

    /**
     * 设置再投资单据的相关字段值
     *
     * @param newDepositBill 新再投资单据
     * @param depositBill    原存款中心单据
     */
    private void setRedepositBillValues(DynamicObject newDepositBill, DynamicObject depositBill) {
        // The subclass hook runs before the assignments below, so any of these fields it sets are
        // overwritten. It can still read the original bill.
        setExtValue(newDepositBill, depositBill);
        String entityName = newDepositBill.getDynamicObjectType().getName();
        // The clone's org must be set, because getPkValue is called on it directly. The org's id
        // then selects the code rule numbering.
        String orgId = String.valueOf(newDepositBill.getDynamicObject("org").getPkValue());
        newDepositBill.set("billno", CodeRuleServiceHelper.getNumber(entityName, newDepositBill, orgId));
        // The business date is today's date with the time part cut off.
        newDepositBill.set("bizdate", DateUtils.truncateDate(new Date()));
        newDepositBill.set("isredepositgenerate", Boolean.TRUE);
        newDepositBill.set("srcdepositno", depositBill.getString("billno"));
        newDepositBill.set("srcdepositid", depositBill.getPkValue());
        // These fields are cleared so that the new bill starts without the source bill's
        // redemption, revenue, application, source link, bank response, submission and
        // manual-entry history.
        newDepositBill.set("lastredeemdate", null);
        newDepositBill.set("lastrevenuedate", null);
        newDepositBill.set("endpreinstdate", null);
        newDepositBill.set("apply", null);
        newDepositBill.set("sourcebillid", null);
        newDepositBill.set("sourcebilltype", null);
        newDepositBill.set("bankcheckflag", null);
        newDepositBill.set("bebankstatus", null);
        newDepositBill.set("isresubmit", null);
        newDepositBill.set("submittime", null);
        newDepositBill.set("returnmsg", null);
        newDepositBill.set("bizstatus", FinServiceStatusEnum.subscribe_ing.getValue());
        newDepositBill.set("redeemamount", null);
        // The surplus is read from the clone's amount after setExtValue has run, so a subclass
        // that changes the amount also changes the starting surplus.
        newDepositBill.set("surplusamount", newDepositBill.getBigDecimal("amount"));
        newDepositBill.set("totalamount", null);
        newDepositBill.set("eassrcid", null);
        newDepositBill.set("isinit", null);
        newDepositBill.set("handredeemamt",null);
        newDepositBill.set("handlastredeemdate",null);
        newDepositBill.set("handrevenueamt",null);
        newDepositBill.set("handlastrevenuedate",null);
        newDepositBill.set("handendpredate",null);
        newDepositBill.set("creator", RequestContext.get().getCurrUserId());
        newDepositBill.set("createtime", new Date());
        newDepositBill.set("billstatus", BillStatusEnum.SAVE.getValue());

        // srcprincipal takes the source bill's remaining surplus, not its amount. For example, a
        // source with amount 100 and surplus 60 gives srcprincipal 60.
        newDepositBill.set("srcprincipal", depositBill.getBigDecimal("surplusamount"));
    }

    /**
     * 由子类处理设置值
     */
    abstract void setExtValue(DynamicObject newDepositBill, DynamicObject depositBill);

}
