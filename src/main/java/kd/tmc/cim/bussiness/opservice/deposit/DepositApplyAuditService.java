/*
 * Runs when deposit application bills are audited and carries out two independent actions for each
 * bill. A release-type application may push a release bill, unless an extension point vetoes it. A
 * deposit-type application copies its amount into lastamount and sorts its entry rows into
 * accepted and abandoned scheme ids. The scheme ids from all bills are collected first, then
 * loaded in one call. syncSchemeStatus marks every loaded scheme as audited, sets its bizstatus by
 * the list it came from, and saves all of them together. getSelector lists the fields that process
 * reads from the bills.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.tmc.cim.extpoint.IReleaseApplyAutoReleaseSDKService;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.enums.SchemeBizStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存单申请单-审核回写方案单、创建放款单
 *
 */
public class DepositApplyAuditService extends AbstractTmcBizOppService {
    /**
     * Extends the inherited selector with the fields this audit needs, including applytype,
     * tradechannel, releasetype and the entry's e_schemeid and e_isselect.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("deposit");
        selector.add("releaseamount");
        selector.add("estimatedate");
        selector.add("releasetype");
        selector.add("investvarieties");
        selector.add("applystatus");
        selector.add("finorginfo");
        selector.add("amount");
        selector.add("lastamount");
        selector.add("entry");
        selector.add("e_schemeid");
        selector.add("e_isselect");
        selector.add("tradechannel");
        selector.add("org");
        selector.add("prenoticeday");
        selector.add("currency");
        selector.add("intdate");
        selector.add("term");
        selector.add("deadline");
        selector.add("expiredate");
        selector.add("interesttype");
        selector.add("status");
        selector.add("bizstatus");
        selector.add("interestrate");
        selector.add("finaccountf7");
        selector.add("profitamount");
        selector.add("isautodraw");
        selector.add("accountdate");
        selector.add("expireredeposit");
        selector.add("accepttransfer");
        selector.add("transferertype");
        selector.add("transferer");
        selector.add("transfererid");
        selector.add("transferdate");
        selector.add("transferterm");
        selector.add("transferamount");
        selector.add("transferrevenue");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> abandonSchemeIds = new ArrayList<>();
        List<Long> acceptSchemeIds = new ArrayList<>();

        // The extension proxy is created once per call and reused for every bill in the loop.
        PluginProxy<IReleaseApplyAutoReleaseSDKService> pluginProxy = PluginProxy.create(IReleaseApplyAutoReleaseSDKService.class, "kd.sdk.tmc.cim.extpoint.IReleaseApplyAutoReleaseSDKService");

        for (DynamicObject apply : dataEntities) {
            String applyType = apply.getString("applytype");
            // A release bill is pushed only for a release-type application that is not a
            // settle-center bill. An online channel combined with an agreeon release type is also
            // excluded.
            if (DepositApplyTypeEnum.isRelease(applyType) && !DepositHelper.isSettleCenterBill(apply) &&
                    !(TradeChannelEnum.isOnLine(apply.getString("tradechannel")) && ReleaseTypeEnum.isAgreeon(apply.getString("releasetype")))) {
                List<Boolean> isAutoPushDpt = pluginProxy.callReplace(service -> service.isAutoRelease(apply));
                // An empty answer list means no extension replied, so the push goes ahead.
                // Otherwise the first answer decides, and a null first answer fails when it is
                // unboxed.
                if (EmptyUtil.isEmpty(isAutoPushDpt) || isAutoPushDpt.get(0)) {
                    DepositHelper.doPush2ReleaseBill(apply);
                }
            }
            if (DepositApplyTypeEnum.isDeposit(applyType)) {
                // For deposit-type applications, lastamount takes the current amount.
                apply.set("lastamount", apply.getBigDecimal("amount"));
                DynamicObjectCollection entryList = apply.getDynamicObjectCollection("entry");
                if (!EmptyUtil.isEmpty(entryList)) {
                    for (DynamicObject row : entryList) {
                        Long schemeId = row.getLong("e_schemeid");
                        // Selected rows count as accepted and all other rows as abandoned. For
                        // example, if a scheme id is selected in one bill but not in another, it
                        // ends up in both lists.
                        if (row.getBoolean("e_isselect")) {
                            acceptSchemeIds.add(schemeId);
                        } else {
                            abandonSchemeIds.add(schemeId);
                        }
                    }
                }
            }
        }
        // Both lists are loaded together. If no deposit-type bill is in the batch, the id array is
        // empty.
        DynamicObject[] depositSchemes = TmcDataServiceHelper.load(Stream.concat(abandonSchemeIds.stream(), acceptSchemeIds.stream()).toArray(), EntityMetadataCache.getDataEntityType("cim_depositscheme"));
        syncSchemeStatus(abandonSchemeIds, depositSchemes);
    }

    /**
     * 更新方案状态为已审核,修改方案业务状态
     *
     * @param abandonSchemeIds 弃选方案
     * @param depositSchemes   需更新业务状态的方案列表
     */
    private void syncSchemeStatus(List<Long> abandonSchemeIds, DynamicObject[] depositSchemes) {
        for (DynamicObject depositScheme : depositSchemes) {
            depositScheme.set("status", BillStatusEnum.AUDIT.getValue());
            // The abandoned list is checked first, so a scheme id that appears in both lists gets
            // ABANDON. Every other scheme gets ACCEPT.
            if (abandonSchemeIds.contains(depositScheme.getLong("id"))) {
                depositScheme.set("bizstatus", SchemeBizStatusEnum.ABANDON.getValue());
            } else {
                depositScheme.set("bizstatus", SchemeBizStatusEnum.ACCEPT.getValue());
            }
        }
        // All schemes are saved together in one call after their status fields are set.
        SaveServiceHelper.save(depositSchemes);
    }
}
