/*
 * Decides whether redeem bills may be unaudited. Each bill first goes through row checks on its
 * own fields. Bills that pass then go through a chain of batch checks, and each check queries
 * related bills. These are the other redeem bills of the same subscription, receipt bills pushed
 * from the redeem, revenue bills and the renewal subscriptions. Each stage takes the list that
 * survived the stage before and returns the bills that pass it. So a bill that fails one stage
 * gets that error and is not queried again. getSelector loads every field that these checks read,
 * including finbillno, whose id and number the batch stages use.
 */
package kd.tmc.cim.bussiness.validate.redeem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description : 理财赎回反审核校验器
 */
public class RedeemBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Every field read from the data entities below is added to the parent's selector. This
        // includes finbillno, whose id and number the batch checks dereference.
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("count");
        selector.add("isrevenue");
        selector.add("id");
        selector.add("isrenewal");
        selector.add("bebankstatus");
        selector.add("isresubmit");
        selector.add("ispushrev");
        selector.add( "isinit" );
        selector.add("bankwriteoffstatus");
        selector.add("createtime");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Holds only the bills that pass every row check. It feeds the first batch stage.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>( dataEntities.length );
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redeem = dataEntity.getDataEntity();
            //核销状态是未核销的单据才可以反审核
            if (!BankWriteOffStatusEnum.A.getValue().equals(redeem.getString("bankwriteoffstatus"))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("核销状态须是未核销。", "RedeemBillUnAuditValidator_0",
                        "tmc-cim-business",
                        new Object[0]) );
                // Each row check ends with continue, so the first failing check is the only
                // row-level message a bill gets.
                continue;
            }

            //已提交银企的单据不允许反审核
            String beBankStatus = redeem.getString("bebankstatus");
            // Any non-empty bank-enterprise status blocks the unaudit, whatever its value.
            if (EmptyUtil.isNoEmpty(beBankStatus)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("已提交银企，不允许反审核。", "RedeemBillUnAuditValidator_4",
                                "tmc-cim-business",
                                new Object[0] ));
                continue;
            }

            boolean isResubmit = redeem.getBoolean("isresubmit");
            if (isResubmit) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("已失败重提，不允许反审核。", "RedeemBillUnAuditValidator_6",
                        "tmc-cim-business",
                                new Object[0] ));
                continue;
            }
            //初始化生成的赎回单，只有带上pass_isinit_validate参数时才允许反审核
            Map<String, String> opMap = getOption().getVariables();
            // An init-generated bill passes only when the operation carries a non-empty
            // pass_isinit_validate variable. Any non-empty value is enough.
            if (redeem.getBoolean( "isinit")
                    && EmptyUtil.isEmpty(opMap.get("pass_isinit_validate"))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("初始化生成的赎回单，只能在申购初始化单操作反审核。",
                                "RedeemBillUnAuditValidator_7", "tmc-cim-business",
                                new Object[0]) );
                continue;
            }
            dataEntityList.add(dataEntity) ;
        }

        //判断是否是最后一笔赎回单
        dataEntityList = validateIsLastRedeemBill(dataEntityList);
        dataEntityList = validateExistDownStream(dataEntityList);
        dataEntityList = validateHasRevenueScene(dataEntityList);
        dataEntityList = validateRenewalScene(dataEntityList);
        dataEntityList = checkExistsRevenueBill(dataEntityList);
    }

    /**
     * 续期生成的理财申购单已生成下游单据时，不允许反审核
     */
    private List<ExtendedDataEntity> validateRenewalScene(List<ExtendedDataEntity> dataEntityList) {

        if (EmptyUtil.isEmpty( dataEntityList )) {
            return dataEntityList;
        }
        // Non-renewal bills pass this stage untouched. Only renewal bills are checked against the
        // subscription created by their renewal.
        List<ExtendedDataEntity> renewalList =
                dataEntityList.stream().filter( r -> r.getDataEntity().getBoolean( "isrenewal" ) ).collect( Collectors.toList());
        List<ExtendedDataEntity> noRenewalList =
                dataEntityList.stream().filter( r -> !r.getDataEntity().getBoolean( "isrenewal" ) ).collect( Collectors.toList());
        if (EmptyUtil.isEmpty( renewalList )) {
            return  noRenewalList;
        }
        List<ExtendedDataEntity> resultList = new ArrayList<>(noRenewalList);
        //如果是续期的赎回单，查找续期生成的理财申购单
        List<String> finNumberList = renewalList.stream()
                .map( r -> r.getDataEntity() ).map( r -> r.getDynamicObject( "finbillno" ) )
                .map(r -> r.getString( "number" )).collect( Collectors.toList() );

        // A renewal subscription is one whose sourbillno equals the redeem's subscription number
        // and whose isrenewal flag is true.
        QFilter finFilter = new QFilter("sourbillno", "in", finNumberList );
        finFilter.and( "isrenewal", "=", Boolean.TRUE );
        // When several renewal subscriptions share one source number, the map below keeps the one
        // later in query order. All of their ids still go to the downstream lookup.
        DynamicObjectCollection finBills = QueryServiceHelper.query( "cim_finsubscribe",
                "id,sourbillno,createtime",
                finFilter.toArray());
        //key -> finNumber
        //value -> id
        Map<String, Long> src2RenewMap = finBills.stream().collect( Collectors.toMap( r -> r.getString( "sourbillno" ),
                r -> r.getLong("id"), (r1, r2) -> r2));

        List<Long> renewIdList =
                finBills.stream().map( b -> b.getLong( "id") ).collect( Collectors.toList());
        // The set holds only cim_finsubscribe and is passed in the helper's third position. The
        // loop below treats a non-empty message for a renewal id as meaning that downstream bills
        // exist.
        Set<String> excludeTargetEntitys = new HashSet<>( finBills.size());
        excludeTargetEntitys.add( "cim_finsubscribe" );
        Map<Long, String> targetBillMsgMap =
                TmcBotpHelper.getDirtTargetBillMsgMap( "cim_finsubscribe",  renewIdList
                        , excludeTargetEntitys ,null, null);

        for (ExtendedDataEntity extData : renewalList) {
            DynamicObject redeem = extData.getDataEntity();
            // A renewal redeem whose renewal subscription was not found gets a null id here and
            // passes. A found id with no message also passes.
            Long renewalId = src2RenewMap.get( redeem.getString( "finbillno.number") );
            if (EmptyUtil.isNoEmpty( renewalId )
                    && EmptyUtil.isNoEmpty( targetBillMsgMap.get( renewalId ) )) {
                addErrorMessage(extData, ResManager.loadKDString("续期的理财申购单已生成下游单据，请先删除下游单据后再进行操作。",
                "RedeemBillUnAuditValidator_3", "tmc-cim-business",
                        new Object[0]) );
                continue;
            }
            resultList.add( extData );
        }
        return resultList;
    }

    /**
     * 已联查收益并生成理财收益单的赎回单，需要判断理财收益单是否可以反审核：
     * 收益单未生成凭证、未核销、未下推收款单，且是最后一笔收益
     */
    private List<ExtendedDataEntity> validateHasRevenueScene(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty( dataEntityList )) {
            return dataEntityList;
        }
        // Only bills flagged both isrevenue and ispushrev need the revenue checks. The
        // complementary filter below passes every other bill straight through.
        List<ExtendedDataEntity> needDoList = dataEntityList.stream()
                .filter( r -> r.getDataEntity().getBoolean( "isrevenue" ) && r.getDataEntity().getBoolean( "ispushrev" ) )
                .collect( Collectors.toList());
        List<ExtendedDataEntity> noDoList = dataEntityList.stream()
                .filter( r -> !r.getDataEntity().getBoolean( "isrevenue" ) || !r.getDataEntity().getBoolean( "ispushrev"))
                .collect( Collectors.toList());
        //如果没有联查收益的数据，则直接返回，后续不需要进行校验
        if (EmptyUtil.isEmpty(needDoList)) {
            return noDoList;
        }

        List<ExtendedDataEntity> resultList = new ArrayList<>(noDoList);

        //校验是否生成收款单
        //1、查找赎回单生成的收益单
        //K:赎回单ID -> V:收益单
        List<Long> curRedeemIdList = needDoList.stream()
                .map( r -> r.getDataEntity() )
                .map( r -> r.getLong( "id") ).collect( Collectors.toList());
        // The revenue bills are matched to redeems by redeemid, using only the ids of the bills
        // that need checking.
        QFilter filter = new QFilter("redeemid", "in", curRedeemIdList);

        DynamicObjectCollection revenueBills = QueryServiceHelper.query( "cim_revenue",
                "id,billno,redeemid,finbillno,isvoucher,bankwriteoffstatus",
                new QFilter[]{filter});
        // toMap has no merge function here, so two revenue bills with the same redeemid would
        // throw IllegalStateException. The code assumes one revenue bill per redeem.
        Map<Long, DynamicObject> redeem2RevMap = revenueBills.stream()
                .collect( Collectors
                        .toMap( r -> r.getLong("redeemid"), r -> r));
        List<Long> revIdList = revenueBills.stream().map( b -> b.getLong( "id") ).collect( Collectors.toList());

        // The filter applies only to cas_recbill through filterMap. Receipt bills whose billstatus
        // is G or F are ignored when looking for bills pushed from a revenue bill.
        QFilter qFilter = new QFilter("billstatus", "not in", Arrays.asList( "G", "F"));
        //收款单只统计单据状态不是G、F的
        Map<String, QFilter> filterMap = new HashMap<>( 8 );
        filterMap.put("cas_recbill", qFilter);
        //2、查看收益单下推生成的收款单
        Map<Long, String> targetBillMsgMap =
                TmcBotpHelper.getDirtTargetBillMsgMap(
                        "cim_revenue", revIdList, null, null, filterMap);


        //如果在数据库中存在的收益单，不是最后一笔则不允许反审核
        Map<Long, DynamicObject> fin2DbRevMap = getLatestRevenueMap(needDoList);

        // Checks run in a fixed order: voucher, write-off status, downstream receipt bill, latest
        // revenue. Only the first failure is reported. A redeem with no matching revenue bill
        // passes.
        for (ExtendedDataEntity extData : needDoList) {
            DynamicObject redeem = extData.getDataEntity();

            //根据赎回单找收益单
            DynamicObject revenue = redeem2RevMap.get( redeem.getLong( "id") );
            if (EmptyUtil.isNoEmpty( revenue )) {
                String revBillNo = revenue.getString( "billno" );
                //收益单已生成凭证
                if (revenue.getBoolean( "isvoucher" )) {
                    addErrorMessage(extData, ResManager.loadKDString("收益单“%1$s”已生成凭证，请检查。",
                            "RedeemBillUnAuditValidator_10", "tmc-cim-business",
                                    new Object[]{revBillNo} ));                    continue;
                }

                //收益单的核销状态须是未核销
                if (!BankWriteOffStatusEnum.A.getValue().equals( revenue.getString( "bankwriteoffstatus")) ) {
                    addErrorMessage(extData, ResManager.loadKDString("收益单“%1$s”已经核销，请检查。",
                            "RedeemBillUnAuditValidator_11", "tmc-cim-business",
                                    new Object[]{revBillNo} ));
                    continue;
                }

                //收益单存在下游收款单，则不允许反审核
                String downStreamMsg = targetBillMsgMap.get( revenue.getLong( "id"));
                if (EmptyUtil.isNoEmpty( downStreamMsg )) {
                    String prefix = ResManager.loadKDString("收益单【%s】",
                            "RedeemBillUnAuditValidator_9",
                            "tmc-cim-business", new Object[]{revBillNo});
                    // The message joins the revenue bill number prefix directly to the helper's
                    // downstream text.
                    addErrorMessage(extData, prefix+    downStreamMsg );
                    continue;
                }

                // This looks up the latest audited revenue bill of the same subscription. It fails
                // the bill when that latest bill is a different one. Example: subscription 100 has
                // revenue 1, audited on day 1, and revenue 2, audited on day 5. A redeem linked to
                // revenue 1 fails because the latest is 2. If no audited revenue exists for the
                // subscription, the redeem passes.
                DynamicObject dbLatestRevBill =
                        fin2DbRevMap.get( revenue.getLong( "finbillno"));

                //不是最后一笔收益，需要给错
                if (EmptyUtil.isNoEmpty( dbLatestRevBill )
                && dbLatestRevBill.getLong( "id" ) != revenue.getLong( "id" ) ) {
                    addErrorMessage(extData, ResManager.loadKDString("不是最后一笔收益，请按照时间顺序反审核。",
                            "RedeemBillUnAuditValidator_12",
                            "tmc-cim-business", new Object[]{} ));
                    continue;
                }
            }
            resultList.add( extData );
        }
        return  resultList;
    }

    /**
     * Returns, for each subscription of the given bills, its latest revenue bill. Only bills that
     * are audited, have datasource revenue and have an operatype other than writeoffrev are
     * considered. The bills the caller is checking are included, which is why the caller compares
     * ids.
     */
    private Map<Long,  DynamicObject> getLatestRevenueMap(List<ExtendedDataEntity> needDoList) {
        //查找数据库中最新的收益单,包含本次选择数据
        List<Long> finsubIdList = needDoList.stream()
                .map( r -> r.getDataEntity() ).map( r -> r.getDynamicObject( "finbillno" ) )
                .map(r -> r.getLong( "id" )).collect( Collectors.toList() );

        QFilter finFilter = new QFilter("finbillno", "in", finsubIdList );
        finFilter.and( "billstatus", "=", BillStatusEnum.AUDIT.getValue() );
        finFilter.and( "datasource", "=", "revenue");
        finFilter.and("operatype", "!=", "writeoffrev");

        DynamicObjectCollection dbRevBills = QueryServiceHelper.query(
                "cim_revenue",
                "id,billno,finbillno,auditdate",
                finFilter.toArray() );
        Map<Long, List<DynamicObject>> dbGroupMap
                = dbRevBills.stream().collect( Collectors.groupingBy( a -> a.getLong( "finbillno" ) ) );
        Map<Long, DynamicObject> fin2DbRevMap =
                new HashMap<>( dbGroupMap.size() );

        for (Map.Entry<Long, List<DynamicObject>> entry : dbGroupMap.entrySet()) {
            List<DynamicObject> revenueList = entry.getValue();
            // Sorting by auditdate in descending order puts the latest audit at index 0. Every
            // group has at least one element, so get(0) always finds one. With equal auditdates,
            // the stable sort keeps query order.
            List<DynamicObject> sortedList = revenueList.stream()
                    .sorted( Comparator.comparing( a -> a.getDate("auditdate"), Comparator.reverseOrder() )).collect( Collectors.toList());
            fin2DbRevMap.put( entry.getKey(), sortedList.get( 0 ) );
        }
        return fin2DbRevMap;
    }

    /**
     * 校验下游单据是否存在收款单
     */
    private List<ExtendedDataEntity> validateExistDownStream(List<ExtendedDataEntity> dataEntityList) {
        if (EmptyUtil.isEmpty( dataEntityList )) {
            return dataEntityList;
        }
        // Asks for the direct target bills of these redeems, restricted to cas_recbill. A redeem
        // with any receipt bill id in that result is rejected.
        List<Long> curRedeemIds = dataEntityList.stream()
                .map( r -> r.getDataEntity() )
                .map( r -> r.getLong( "id")).collect( Collectors.toList() );

        Set<String> includeTargetEntitys = new HashSet<>( dataEntityList.size());
        includeTargetEntitys.add( "cas_recbill" );
        Map<Long, Map<String, Set<Long>>> dirtTargetBillIdMap = TmcBotpHelper
                .getDirtTargetBillIdMap( "cim_redeem", curRedeemIds, null,
                        includeTargetEntitys );
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject redeem = extData.getDataEntity();
            // No entry for the redeem, or no cas_recbill ids in it, means no receipt bill is
            // linked.
            Map<String, Set<Long>> recMap = dirtTargetBillIdMap.get( redeem.getLong( "id"));
            //如果存在收款单，则不允许反审核
            if (EmptyUtil.isNoEmpty(recMap) && EmptyUtil.isNoEmpty(recMap.get( "cas_recbill" ))) {
                addErrorMessage(extData, ResManager.loadKDString("已被收款单关联，请先删除下游单据再做反审核。",
                        "RedeemBillUnAuditValidator_2",
                        "tmc-cim-business",
                                new Object[0]));
                continue;
            }
            resultList.add( extData );
        }
        return resultList;
    }

    /**
     * 判断是否是最后一笔赎回单
     */
    private List<ExtendedDataEntity> validateIsLastRedeemBill(List<ExtendedDataEntity> dataEntityList) {

        if (EmptyUtil.isEmpty( dataEntityList )) {
            return dataEntityList;
        }

        // Collects the subscription of each candidate so that every other redeem bill of those
        // subscriptions can be loaded.
        List<Long> finsubIdList = dataEntityList.stream()
                .map( r -> r.getDataEntity() )
                .map(r -> r.getDynamicObject( "finbillno" ))
                .map( r -> r.getLong( "id") ).collect( Collectors.toList() );

        List<Long> curRedeemIdList = dataEntityList.stream()
                .map( r -> r.getDataEntity() )
                .map( r -> r.getLong( "id")).collect( Collectors.toList() );

        // The redeems in this batch are excluded from the query. Several redeems of one
        // subscription that are unaudited together therefore do not block each other.
        QFilter qFilter = new QFilter("finbillno", "in", finsubIdList );
        qFilter.and("id", "not in", curRedeemIdList);
        DynamicObjectCollection dbRedeemBills = QueryServiceHelper.query(
                "cim_redeem", "id,finbillno,count",
                new QFilter[]{qFilter} );

        // If no other redeem bill exists on these subscriptions, every candidate is the last one
        // and all of them pass.
        if (EmptyUtil.isEmpty(dbRedeemBills )) {
            return dataEntityList;
        }
        //判断赎回次数是否是最大
        Map<Long, Optional<DynamicObject>> latestRedMap = dbRedeemBills.stream()
                .collect( Collectors.groupingBy( b -> b.getLong( "finbillno"),
                        Collectors.maxBy( Comparator.comparingInt( r -> r.getInt( "count")))));

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject redeem = extData.getDataEntity();
            Optional<DynamicObject> latestRedeemOp =
                    latestRedMap.get( redeem.getLong( "finbillno.id" ) );
            // The bill fails only when another bill's count is strictly greater, so an equal count
            // passes. Example: a subscription has redeems with counts 1, 2 and 3. Unaudit count 2
            // alone and it fails because 3 > 2. Unaudit counts 2 and 3 together and only count 1
            // remains outside the batch, so both pass.
            if (latestRedeemOp != null && latestRedeemOp.isPresent()
                    && latestRedeemOp.get().getInt( "count") > redeem.getInt( "count")) {
                addErrorMessage(extData, ResManager.loadKDString("不是最后一笔赎回，请按照时间顺序反审核。",
                        "RedeemBillUnAuditValidator_1",
                        "tmc-cim-business",
                                new Object[0]));
                continue;
            }
            resultList.add( extData );
        }
        return resultList;
    }

    /**
     * 赎回单创建之后存在理财收益单时，不允许反审核
     */
    private List<ExtendedDataEntity> checkExistsRevenueBill(List<ExtendedDataEntity> dataEntities) {

        //没有待校验的数据则直接返回
        if (EmptyUtil.isEmpty( dataEntities )) {
            return dataEntities;
        }

        List<Long> finsubIdList = dataEntities.stream()
                .map( r -> r.getDataEntity() )
                .map(r -> r.getDynamicObject( "finbillno" ))
                .map( r -> r.getLong( "id") ).collect( Collectors.toList() );

        if (EmptyUtil.isEmpty(finsubIdList)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> resultList = new ArrayList<>( dataEntities.size() );
        QFilter qFilter = new QFilter("finbillno", "in", finsubIdList );
        // Only revenue bills whose revenuesort equals RevenueSortEnum.revenue's value are
        // considered. Unlike the latest-revenue query, bill status is not filtered.
        qFilter.and(new QFilter( "revenuesort", "=", RevenueSortEnum.revenue.getValue() ));
        // Results are ordered by createtime descending. This lets the putIfAbsent below keep the
        // newest revenue bill per subscription.
        DynamicObjectCollection revenueBills = QueryServiceHelper.query(
                "cim_revenue", "billno,createtime,finbillno",
                new QFilter[]{ qFilter }, "createtime desc");

        //如果不存在收益单数据则不需要校验
        if (EmptyUtil.isEmpty( revenueBills )) {
            return dataEntities;
        }
        Map<Long, Date> finId2DateMap = new HashMap<>(revenueBills.size());
        for (DynamicObject revBill : revenueBills) {
            // The first entry seen per subscription is the newest one. Later, older bills for the
            // same subscription are ignored.
            finId2DateMap.putIfAbsent(revBill.getLong( "finbillno" ), revBill.getDate( "createtime" ));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redeemBill = dataEntity.getDataEntity();
            Date revBillDate = finId2DateMap.get(redeemBill.getLong( "finbillno.id" ));
            // The bill fails when the newest revenue bill was created strictly after the redeem's
            // createtime. Example: redeem created at 10:00 and newest revenue created at 11:00
            // gives compareTo > 0, so it is rejected. A revenue bill created at 09:00 or at
            // exactly 10:00 passes.
            if (EmptyUtil.isNoEmpty( revBillDate )
                    && revBillDate.compareTo( redeemBill.getDate( "createtime" )) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该赎回单存在后续的理财收益单，不允许反审核。",
                        "RedeemBillUnAuditValidator_13", "tmc-cim-business",
                                new Object[0]) );
                continue;
            }
            resultList.add( dataEntity );
        }
        return resultList;
    }
}
