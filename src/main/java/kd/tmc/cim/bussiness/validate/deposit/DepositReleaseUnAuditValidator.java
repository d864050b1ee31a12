/*
 * Decides whether each release bill may be un-audited. It first runs per-bill field rules, then
 * three batch checks, and each batch check only sees the bills that survived the step before it. A
 * rejected bill gets one error message and is dropped from the list passed on, so it never
 * collects messages from later checks. The batch checks look up other release bills, downstream
 * target bills and revenue batch bills through the deposit linked in finbillno. The option
 * variables "fromApplyCancel" and "pass_isinit_validate" let a caller lift two of the per-bill
 * rules.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存放解活单反审核校验器
 */
public class DepositReleaseUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds to the parent's field list every bill field that the checks below read, including
     * finbillno for the deposit link and createtime for the revenue batch comparison.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("finbillno");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add("isresubmit");
        selector.add("releasetype");
        selector.add("isautodraw");
        selector.add("accepttransfer");
        selector.add("isinit");
        selector.add("createtime");
        return selector;
    }

    /**
     * The per-bill rules form a single if/else chain, so a bill gets at most one message from this
     * loop, and only bills that pass every rule are collected into dataEntities.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntities = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject releaseBill = extendData.getDataEntity();

            String beBankStat = releaseBill.getString("bebankstatus");
            // An empty bank-link status passes, and so does the TF value; any other non-empty
            // status blocks the un-audit.
            if (EmptyUtil.isNoEmpty(beBankStat)
                    && !BebankStatusEnum.TF.getValue().equals(beBankStat)) {
                this.addErrorMessage(extendData,
                    ResManager.loadKDString("已经提交银企直联的单据不允许反审核。",
                            "DepositReleaseUnAuditValidator_2", "tmc-cim-business", new Object[0]));
            } else if (releaseBill.getBoolean("isresubmit")) {
                this.addErrorMessage(extendData,
                    ResManager.loadKDString("已失败重提的解活单，不允许反审核。",
                            "DepositReleaseUnAuditValidator_3", "tmc-cim-business", new Object[0]));
            } else {
                // The operation's variables are read here for each bill, but every bill in the
                // batch sees the same map.
                Map<String, String> opMap = this.getOption().getVariables();
                // 交易渠道为银企直联&解活类型为约定解活&是自动支取，且不是由申请撤销发起的，不允许反审核
                if (EmptyUtil.isEmpty(opMap.get("fromApplyCancel")) 
                        && TradeChannelEnum.ONLINE.getValue().equals(releaseBill.getString("tradechannel")) 
                        && ReleaseTypeEnum.isAgreeon(releaseBill.getString("releasetype")) 
                        && releaseBill.getBoolean("isautodraw")) {
                    this.addErrorMessage(extendData,
                        ResManager.loadKDString("交易渠道为银企直联&解活类型为约定解活&自动支取为是的单据，不允许反审核。",
                                "DepositReleaseUnAuditValidator_5", "tmc-cim-business", new Object[0]));
                } else if (releaseBill.getBoolean("isinit")
                        && EmptyUtil.isEmpty(opMap.get("pass_isinit_validate"))) {
                    this.addErrorMessage(extendData, ResManager.loadKDString("初始化生成的解活单，只能在存款初始化单操作反审核。",
                            "DepositReleaseUnAuditValidator_6", "tmc-cim-business", new Object[0]));
                } else {
                    dataEntities.add(extendData);
                }
            }
        }

        // Order matters: each step filters the list returned by the previous one, so a bill that
        // is not the last release gets no dirty-target or revenue batch message.
        dataEntities = validateIsLastRelease(dataEntities);
        dataEntities = checkDirtTargetBills(dataEntities);
        // 校验存在之后的收益批量处理单
        dataEntities = checkExistsRevenueBatch(dataEntities);
    }

    /**
     * 校验是否存在脏数据的目标单据
     */
    private List<ExtendedDataEntity> checkDirtTargetBills(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // The first bill alone decides the excluded entity names, the entity type passed to the
        // helper and whether cim_deposit is excluded, and that choice applies to every bill in the
        // batch.
        DynamicObject releaseBill = dataEntities.get(0).getDataEntity();

        Set<String> excludeEntityNames = new HashSet<>(Arrays.asList("ifm_transhandlebill", "ifm_rectransbill"));
        String releaseBillName = releaseBill.getDynamicObjectType().getName();
        // Entity names starting with "cim" exclude cim_dptrevenue; any other name excludes
        // ifm_dptrevenue instead.
        excludeEntityNames.add(releaseBillName.startsWith("cim") ? "cim_dptrevenue" : "ifm_dptrevenue");
        if (releaseBill.getBoolean("accepttransfer")) {
            // 接收转存时，下游存款单不作为脏数据校验
            excludeEntityNames.add("cim_deposit");
        }
        List<Long> billIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        // The helper's result is read as a map from bill id to error text; an id with no entry or
        // an empty text passes.
        Map<Long, String> msgMap = BusinessHelper.checkDirtTargetBills(
                releaseBill.getDataEntityType().getName(), 
                billIds, excludeEntityNames, null);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long billId = dataEntity.getDataEntity().getLong("id");
            String msg = msgMap.get(billId);
            if (EmptyUtil.isNoEmpty(msg)) {
                this.addErrorMessage(dataEntity, msg);
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验是否最后一张生成的解活单
     */
    private List<ExtendedDataEntity> validateIsLastRelease(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        // Only bills that have a linked deposit contribute ids; if none do, every bill passes this
        // check unchanged.
        Set<Long> depositIds = dataEntities.stream().filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("finbillno")))
                .map(d -> d.getDataEntity().getLong("finbillno.id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(depositIds)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // The query fetches every cim_release bill of those deposits, not just the bills being
        // validated, so the latest release is chosen among all releases of each deposit.
        DynamicObjectCollection releaseBills = QueryServiceHelper.query("cim_release",
                "id,finbillno,redeemdate,createtime", new QFilter("finbillno", "in", depositIds).toArray());
        Map<Long, List<DynamicObject>> groupMap = releaseBills.stream().collect(Collectors.groupingBy(r -> r.getLong("finbillno")));
        if (groupMap.isEmpty()) {
            return dataEntities;
        }

        // Picks one latest release per deposit. A later redeemdate wins; with an equal redeemdate,
        // the later createtime wins; on a full tie the first row seen is kept. Example: A (redeem
        // on the 10th, created 09:00), B (10th, 09:30) and C (9th) give B.
        Map<Long, DynamicObject> lastReleaseMap = new HashMap<>(releaseBills.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> releaseList = entry.getValue();
            DynamicObject latestRelease = null;
            for (DynamicObject release : releaseList) {
                if (null == latestRelease) {
                    latestRelease = release;
                    continue;
                }

                if (latestRelease.getDate("redeemdate").compareTo(release.getDate("redeemdate")) < 0) {
                    latestRelease = release;
                    continue;
                }

                if (latestRelease.getDate("redeemdate").compareTo(release.getDate("redeemdate")) == 0
                        && latestRelease.getDate("createtime").compareTo(release.getDate("createtime")) < 0) {
                    latestRelease = release;
                }
            }
            lastReleaseMap.put(entry.getKey(), latestRelease);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject releaseBill = dataEntity.getDataEntity();
            long depositId = releaseBill.getLong("finbillno.id");
            // A deposit with no entry in lastReleaseMap makes the bill pass. Otherwise the bill
            // passes only when its id equals the latest release's id, so releases must be
            // un-audited newest first.
            DynamicObject lastReleaseBill = lastReleaseMap.get(depositId);
            if (lastReleaseBill == null
                    || lastReleaseBill.getLong("id") == releaseBill.getLong("id")) {
                dataEntityList.add(dataEntity);
                continue;
            }
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("该解活单不是最后一张解活单，请根据生成的顺序倒序反审核。",
                            "DepositReleaseUnAuditValidator_4", "tmc-cim-business", new Object[0]));
        }
        return dataEntityList;
    }

    /**
     * 校验存在之后的收益批量处理单
     */
    private List<ExtendedDataEntity> checkExistsRevenueBatch(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }

        // Collects deposit ids the same way as validateIsLastRelease; bills without a linked
        // deposit add nothing and pass below.
        Set<Long> depositIds = dataEntities.stream().filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("finbillno")))
                .map(d -> d.getDataEntity().getLong("finbillno.id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(depositIds)) {
            return dataEntities;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        QFilter qFilter = new QFilter("entry.loanbillid", "in", depositIds);
        // Sorting by createtime descending puts each deposit's newest batch first, and the alias
        // depositid is the name read back with getLong below.
        DynamicObjectCollection batchCols = QueryServiceHelper.query("cim_dptrevenuebatch", 
                "billno,createtime,entry.loanbillid as depositid", new QFilter[] {qFilter}, "createtime desc");
        if (EmptyUtil.isEmpty(batchCols)) {
            return dataEntities;
        }

        // 按创建时间倒序，每张存款单只保留最新的批量处理单创建时间
        Map<Long, Date> depId2DateMap = new HashMap<>(batchCols.size());
        for (DynamicObject batchBill : batchCols) {
            depId2DateMap.putIfAbsent(batchBill.getLong("depositid"), batchBill.getDate("createtime"));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject releaseBill = dataEntity.getDataEntity();
            Date batchBillDate = depId2DateMap.get(releaseBill.getLong("finbillno.id"));
            // A bill is rejected only when the newest batch was created strictly after it.
            // Example: a release created at 10:00 with a batch at 10:05 fails, while a batch at
            // 09:00 or exactly 10:00 passes.
            if (EmptyUtil.isNoEmpty(batchBillDate)
                    && batchBillDate.compareTo(releaseBill.getDate("createtime")) > 0) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("该解活单存在后续的收益批量处理单，不允许反审核。",
                                "DepositReleaseUnAuditValidator_7", "tmc-cim-business", new Object[0]));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }
    
}
