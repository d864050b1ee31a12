/*
 * Submits a batch accrued-income bill for wealth-management products. For every entry it pushes
 * the referenced subscription bill into a revenue-accrual bill, copies the entry's dates, days and
 * amounts onto it, and submits it. The subscription bills are first locked for the submit
 * operation so that concurrent pushes are refused, and the locks are released whatever happens.
 * saveRelateBill records each entry's outcome on the entry and collects the new bill ids in a
 * shared list. checkFail then compares that list with the entry count and rolls the batch back to
 * the saved state if any entry failed.
 */
package kd.tmc.cim.bussiness.opservice.intbatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 理财预提收益单批量提交接口
 */
public class IntBillBatchSubmitService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(IntBillBatchSubmitService.class);

    @Override
    public List<String> getSelector() {
        // Extends the inherited field list so the operation loads the entry fields that process,
        // saveRelateBill and checkFail read or overwrite.
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("bizdate");
        selector.add("preintdate");
        selector.add("finbillid");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("intdays");
        selector.add("interestamt");
        selector.add("intdetailnum");
        selector.add("intdetail_tag");
        selector.add("intbillid");
        selector.add("actualinstamt");
        selector.add("status");
        selector.add("intcomment");
        selector.add("finbillno");
        return selector;
    }

    /**
     * Bills are handled one at a time, and each bill takes its own locks. A failure in one bill
     * throws, so later bills in the array are not processed.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject batchIntBill : dataEntities) {
            DynamicObjectCollection batchInEntrys = batchIntBill.getDynamicObjectCollection("entry");
            //加载分录对应的理财申购单
            DynamicObject[] finBills = TmcDataServiceHelper.load(batchInEntrys.stream().map( v -> v.getLong("finbillid")).toArray(), EntityMetadataCache.getDataEntityType(CimEntityEnum.cim_finsubscribe.getValue()));
            // Indexes the loaded subscriptions by id so the loop can pair each entry with its bill
            // through the entry's finbillid.
            Map<Long,DynamicObject> idObjMap = Arrays.stream(finBills).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
            // Raw list of the primary keys of successfully submitted accrual bills. saveRelateBill
            // appends to it and checkFail compares its size with the entry count.
            List intBillIds = new ArrayList<>(batchInEntrys.size());
            List<String> ids = Arrays.stream(finBills).map( bill -> bill.getPkValue().toString()).collect(Collectors.toList());
            // Requests the submit mutex on every subscription at once. The map holds true for each
            // id whose lock was granted, and only those ids are kept for release.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(ids,CimEntityEnum.cim_finsubscribe.getValue(),"submit");
            List<String> lockIds = lockResultMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
            try {
                // Only ids the mutex map explicitly reports as false count as busy; an entry whose
                // id is missing from the map is not listed. Busy bills are joined by bill number,
                // for example "A001,A002".
                String lockErrorBillNos = batchInEntrys.stream().filter(b -> Boolean.FALSE.equals(lockResultMap.get(b.getString("finbillid")))).map(b -> b.getString("finbillno")).collect(Collectors.joining(","));
                if (EmptyUtil.isNoEmpty(lockErrorBillNos)) {
                    // This exception is thrown inside the try, so the catch below re-wraps it in
                    // the generic push-failure message.
                    throw new KDBizException(String.format(ResManager.loadKDString("%s正在下推理财预提收益单, 请稍后重试。", "IntBillBatchSubmitService_2", "tmc-cim-business", new Object[0]), lockErrorBillNos));
                }
                for (DynamicObject batchIntEntry : batchInEntrys) {
                    DynamicObject finBill = idObjMap.get(batchIntEntry.getLong("finbillid"));
                    // Converts the subscription into a revenue-accrual bill; only the first
                    // generated bill is filled in and submitted.
                    DynamicObject[] targetBills = TmcBotpHelper.push(finBill, "cim_intbill_revenue");
                    targetBills[0].set("intbatchbillid",batchIntBill.getLong("id"));
                    targetBills[0].set("bizdate",batchIntBill.getDate("bizdate"));
                    targetBills[0].set("revenuestartdate",batchIntEntry.getDate("startdate"));
                    targetBills[0].set("revenueenddate",batchIntEntry.getDate("enddate"));
                    targetBills[0].set("revenuedays",batchIntEntry.getInt("intdays"));
                    targetBills[0].set("amount",batchIntEntry.getBigDecimal("actualinstamt"));
                    targetBills[0].set("revenueamount",batchIntEntry.getBigDecimal("interestamt"));
                    targetBills[0].set("nowriteoffamt",batchIntEntry.getBigDecimal("actualinstamt"));
                    targetBills[0].set("expiredate", batchIntBill.getDate("preintdate"));
                    DynamicObjectCollection entrys = targetBills[0].getDynamicObjectCollection("entrys");
                    // The entry carries its interest detail as JSON in intdetail_tag. It is parsed
                    // into IntBillInfo, and detail rows are added to the new bill only when the
                    // list is non-empty.
                    IntBillInfo intBillInfo = SerializationUtils.fromJsonString(batchIntEntry.getString("intdetail_tag"), IntBillInfo.class);
                    if (EmptyUtil.isNoEmpty(intBillInfo.getDetails())){
                        RevenueCalcHelper.addDetail(entrys, intBillInfo.getDetails());
                    }
                    // Submit failures are recorded on the entry here rather than thrown, so the
                    // loop continues with the remaining entries.
                    this.saveRelateBill(batchIntEntry, targetBills,intBillIds);
                }
            } catch (Exception e) {
                // Any exception in the loop, including the lock error, stops the batch and
                // surfaces as a single business error carrying the original message.
                throw new KDBizException(String.format(ResManager.loadKDString("下推理财预提收益单失败:%s。", "IntBillBatchSubmitService_3", "tmc-cim-business", new Object[0]), e.getMessage()));
            } finally {
                // Runs on success and on failure alike, releasing only the locks that were
                // actually granted.
                if (!lockIds.isEmpty()) {
                    MutexServiceHelper.batchRelease(lockIds,CimEntityEnum.cim_finsubscribe.getValue(),"submit");
                }
            }
            // Runs after the locks are released, so the rollback save in checkFail does not hold
            // the subscription mutexes.
            checkFail(intBillIds, batchIntBill, batchInEntrys);
        }
    }

    private void checkFail(List intBillIds, DynamicObject batchIntBill, DynamicObjectCollection batchInEntrys) {
        // Example: 5 entries with 3 successful submits gives 3 < 5, so the batch is reverted. When
        // every entry succeeded, nothing happens here.
        if (intBillIds.size() < batchInEntrys.size()){
            //打回保存态，并抛错误
            DynamicObjectCollection batchEntrys = batchIntBill.getDynamicObjectCollection("entry");
            for (DynamicObject intEntry : batchEntrys) {
                // Only the successful entries are cleared of status, comment, bill number and id.
                // Failed entries keep the "fail" status and the message that saveRelateBill wrote.
                if (intBillIds.contains(intEntry.getLong("intbillid"))){
                    intEntry.set("status","");
                    intEntry.set("intcomment","");
                    intEntry.set("intdetailnum",null);
                    intEntry.set("intbillid",null);
                }
            }
            // Puts the batch back in the saved state and persists it, so the user can resubmit or
            // delete it. The exception that follows then ends the submit.
            batchIntBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            TmcOperateServiceHelper.execOperate("save", batchIntBill.getDataEntityType().getName(), new DynamicObject[]{batchIntBill}, OperateOption.create(), true);
            throw new KDBizException(ResManager.loadKDString("有提交失败的记录，请重新提交，或者删除。", "IntBillBatchSubmitService_0", "tmc-cim-business", new Object[0]));
        }
    }

    private void saveRelateBill(DynamicObject batchIntEntry, DynamicObject[] targetBills, List intBillIds) {
        if (EmptyUtil.isEmpty(targetBills)){
            return;
        }
        String entityName = targetBills[0].getDataEntityType().getName();
        OperationResult result = null;
        OperateOption operate = OperateOption.create();
        // Flags tell the accrual bill's submit logic that the call comes from a batch and sets the
        // workflow variable.
        operate.setVariableValue("intbatch", "true");
        operate.setVariableValue("WF", "TRUE");
        try {
            // An exception here does not propagate. The entry is marked "fail" with a message, and
            // result stays null, so the method returns early.
            result = TmcOperateServiceHelper.execOperate("submit", entityName, targetBills, operate, false);
        }
        catch (Exception e) {
            batchIntEntry.set("status","fail");
            // Long exception messages are shortened before being formatted into the entry's
            // comment field.
            batchIntEntry.set("intcomment", String.format(ResManager.loadKDString("预提单生成失败：%s。", "IntBillBatchSubmitService_1", "tmc-cim-business", new Object[0]), e.getMessage().length() > 50? e.getMessage().substring(0,40):e.getMessage()));
        }
        if (result == null) {
            return;
        }
        // A submit refused without an exception has no success id: the entry is marked failed
        // with the operation's message.
        if (result.getSuccessPkIds().isEmpty()) {
            batchIntEntry.set("status","fail");
            batchIntEntry.set("intcomment", String.format(ResManager.loadKDString("预提单生成失败：%s。", "IntBillBatchSubmitService_1", "tmc-cim-business", new Object[0]), result.getMessage()));
            return;
        }
        // Takes the first successful primary key as the id of the submitted accrual bill. It is
        // stored only when bill numbers were returned.
        Object intBillId = result.getSuccessPkIds().toArray()[0];
        if (EmptyUtil.isNoEmpty(result.getBillNos())){
            batchIntEntry.set("status","success");
            batchIntEntry.set("intdetailnum", result.getBillNos().values().toArray()[0]);
            batchIntEntry.set("intbillid",intBillId);
            // Adding the id is what counts this entry as a success for checkFail's size
            // comparison.
            intBillIds.add(intBillId);
        }
    }
}
