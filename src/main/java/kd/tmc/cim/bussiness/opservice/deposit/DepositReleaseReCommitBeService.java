/*
 * Resubmits deposit release bills by cloning them. process reloads each bill, flags it isresubmit
 * and calls createNewReleaseBill. That method saves a draft cim_release copy pointing back through
 * srcdepositid, deletes the original's cim_dptrevenue bills with their BOTP links, and links the
 * original's upstream bill to the copy.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositReleaseReCommitBeService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Bills are reloaded by primary key using the entity type of the first bill, so every bill
        // in the batch is read from that one entity.
        DynamicObject[] releaseBills = TmcDataServiceHelper.load(Arrays.stream(dataEntities)
                .map(DataEntityBase::getPkValue)
                .toArray(), MetadataServiceHelper.getDataEntityType(dataEntities[0].getDynamicObjectType().getName()));
        for (DynamicObject releaseBill : releaseBills) {
            // The original is flagged and saved before its copy is built.
            // DepositReleaseDeleteService clears this flag again when the copy is deleted.
            releaseBill.set("isresubmit", true);
            SaveServiceHelper.update(releaseBill);
            createNewReleaseBill(releaseBill);
        }
    }

    private void createNewReleaseBill(DynamicObject releaseBill) {
        DynamicObject newReleaseBill = TmcDataServiceHelper.clone(releaseBill);
        // The copy starts as a new draft: no bill number, SAVE status, empty bank status and
        // return message, fresh timestamps, and the current user as creator.
        newReleaseBill.set("billno", null);
        newReleaseBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        newReleaseBill.set("bebankstatus", "");
        newReleaseBill.set("isresubmit", false);
        newReleaseBill.set("returnmsg", "");
        newReleaseBill.set("submittime", DateUtils.getCurrentTime());
        newReleaseBill.set("srcdepositid", releaseBill.getPkValue());
        newReleaseBill.set("createtime", DateUtils.getCurrentTime());

        newReleaseBill.set("creator", RequestContext.get().getCurrUserId());
        // The copy is always saved through the save operation of cim_release, whatever entity the
        // original came from.
        TmcOperateServiceHelper.execOperate("save", "cim_release", new DynamicObject[]{newReleaseBill}, OperateOption.create());

        // 然后关联删除存单收益
        QFilter qFilter = new QFilter("srcreleaseid", "=", releaseBill.getPkValue());
        // 删除存单收益
        List<Object> dptRevIdList = QueryServiceHelper.queryPrimaryKeys("cim_dptrevenue", new QFilter[]{qFilter}, "", -1);
        if (EmptyUtil.isNoEmpty(dptRevIdList)) {
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("cim_dptrevenue", dptRevIdList.toArray(new Long[0]));
            if (EmptyUtil.isNoEmpty(sourceBills) && !sourceBills.isEmpty()) {
                //删除关联关系
                for (Map.Entry<String, HashSet<Long>> entry : sourceBills.entrySet()) {
                    // For each source entity found, only the first source id in its set is passed,
                    // together with all revenue ids, before the revenue bills themselves are
                    // deleted.
                    TmcBotpHelper.deleteRation("cim_dptrevenue", entry.getValue().toArray(new Long[0])[0], dptRevIdList.toArray(new Long[0]));
                }
            }
            DeleteServiceHelper.delete("cim_dptrevenue", new QFilter[]{qFilter});
        }
        // 新单和源单建立推式关系
        String sourcebilltype = releaseBill.getString("sourcebilltype");
        if (EmptyUtil.isNoEmpty(sourcebilltype)) {
            // When the original carries a sourcebilltype, its upstream bill is looked up and
            // linked to the copy.
            DynamicObject srcBill = TmcBotpHelper.getSourceBill(releaseBill.getDynamicObjectType().getName(), releaseBill.getPkValue(), sourcebilltype);
            if (EmptyUtil.isNoEmpty(srcBill)) TmcBotpHelper.saveRelation(srcBill, newReleaseBill);
        }

    }
}
