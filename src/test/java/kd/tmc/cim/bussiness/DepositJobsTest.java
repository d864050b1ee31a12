/*
 * Deposit jobs run through execOperate, as the registry joins their plug-ins.
 */
package kd.tmc.cim.bussiness;

import static kd.tmc.cim.bussiness.JobTestSupport.givenData;
import static kd.tmc.cim.bussiness.JobTestSupport.messages;
import static kd.tmc.cim.bussiness.JobTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Each test seeds the store with givenData, runs an operation through execOperate, and reads the
 * outcome back with stored, messages or Store. A refused bill adds one message per broken rule,
 * and getSuccessPkIds lists the bills that got through.
 */
class DepositJobsTest {

    /** A bank (11) and a settlement center (12) as deposit institutions. */
    private static final String ORGS = "'bd_finorgtype': [{'id': 1, 'type': 'bank'}, {'id': 2, 'type': 'clearinghouse'}],"
            + "'bd_finorginfo': [{'id': 11, 'finorgtype': {'entity': 'bd_finorgtype', 'id': 1}},"
            + " {'id': 12, 'finorgtype': {'entity': 'bd_finorgtype', 'id': 2}}],";

    /**
     * Runs with a fresh option that sets no variables.
     */
    private static OperationResult run(String opKey, String entityName, Long... ids) {
        return run(opKey, entityName, OperateOption.create(), ids);
    }

    /**
     * The option lets a test set variables such as OPERATE_BY_USER.
     */
    private static OperationResult run(String opKey, String entityName, OperateOption option, Long... ids) {
        return TmcOperateServiceHelper.execOperate(opKey, entityName, ids, option);
    }

    /**
     * Formats a date field as yyyy-MM-dd so tests can compare plain strings.
     */
    private static String day(DynamicObject bill, String field) {
        return DateUtils.formatString(bill.getDate(field), "yyyy-MM-dd");
    }

    // Deposit applications

    @Test
    void job1AgreementApplicationsNeedAnAccountAndABankInstitution() {
        // DA-1 has an account and bank institution 11, so it passes. DA-2 has no bankacct. DA-3
        // uses institution 12, whose type is the settlement center.
        givenData("{" + ORGS + "'cim_deposit_apply': ["
                + "{'id': 1, 'billno': 'DA-1', 'billstatus': 'A', 'applytype': 'agree', 'bankacct': {'entity': 'bd_accountbanks', 'id': 5}, 'finorginfo': {'entity': 'bd_finorginfo', 'id': 11}},"
                + "{'id': 2, 'billno': 'DA-2', 'billstatus': 'A', 'applytype': 'agree', 'finorginfo': {'entity': 'bd_finorginfo', 'id': 11}},"
                + "{'id': 3, 'billno': 'DA-3', 'billstatus': 'A', 'applytype': 'agree', 'bankacct': {'entity': 'bd_accountbanks', 'id': 5}, 'finorginfo': {'entity': 'bd_finorginfo', 'id': 12}}]}");

        OperationResult result = run("submit", "cim_deposit_apply", 1L, 2L, 3L);

        // There is one message for each refused bill, DA-2's before DA-3's.
        assertEquals(List.of("协定账号不能为空。", "请选择非结算中心类型的存款机构。"), messages(result));
        // The passing bill is submitted from A to B.
        assertEquals("B", stored("cim_deposit_apply", 1).getString("billstatus"));
    }

    @Test
    void job2AReleaseApplicationPushesASavedReleaseUnlessItIsTheSettlementCenters() {
        // DA-1 names bank institution 11 and pushes a release; DA-2 names settlement center 12 and
        // pushes nothing.
        givenData("{" + ORGS + "'cim_deposit_apply': ["
                + "{'id': 1, 'billno': 'DA-1', 'billstatus': 'B', 'applytype': 'release', 'finorginfo': {'entity': 'bd_finorginfo', 'id': 11},"
                + " 'deposit': {'entity': 'cim_deposit', 'id': 51}, 'releaseamount': 400.00, 'estimatedate': '2026-06-30', 'createtime': '2020-01-01', 'bebankstatus': 'TS'},"
                + "{'id': 2, 'billno': 'DA-2', 'billstatus': 'B', 'applytype': 'release', 'finorginfo': {'entity': 'bd_finorginfo', 'id': 12}}]}");

        run("audit", "cim_deposit_apply", 1L, 2L);

        List<DynamicObject> releases = Store.get().loadAll("cim_release");
        assertEquals(1, releases.size());
        DynamicObject release = releases.get(0);
        // The release points at deposit 51 through finbillno and at application 1 through apply.
        // It is saved as A, with the application as its source type.
        assertEquals(List.of(51L, 1L, "A", "cim_deposit_apply"),
                List.of(release.getLong("finbillno"), release.getLong("apply"), release.getString("billstatus"), release.getString("sourcebilltype")));
        // compareTo ignores scale, so 400.00 and 400 match.
        assertEquals(0, new BigDecimal("400").compareTo(release.getBigDecimal("amount")));
        // The release's redeemdate comes from the application's estimatedate.
        assertEquals("2026-06-30", day(release, "redeemdate"));
        // The application's old createtime is not copied onto the release.
        assertFalse(day(release, "createtime").startsWith("2020"));
        // The application's bank status TS is not copied either.
        assertNull(release.get("bebankstatus"));
        // There is exactly one source link, from DA-1 to its release.
        assertEquals(1, Store.get().links().size());
    }

    @Test
    void job2ADepositApplicationKeepsItsAmountAndSettlesItsSchemes() {
        // Scheme 61 is selected in the application's entry; scheme 62 is not.
        givenData("{'cim_depositscheme': [{'id': 61, 'status': 'B'}, {'id': 62, 'status': 'B'}],"
                + "'cim_deposit_apply': [{'id': 3, 'billno': 'DA-3', 'billstatus': 'B', 'applytype': 'deposit', 'amount': 250.00,"
                + " 'entry': [{'id': 31, 'e_schemeid': 61, 'e_isselect': true}, {'id': 32, 'e_schemeid': 62, 'e_isselect': false}]}]}");

        run("audit", "cim_deposit_apply", 3L);

        // lastamount takes the application's amount of 250.
        assertEquals(0, new BigDecimal("250").compareTo(stored("cim_deposit_apply", 3).getBigDecimal("lastamount")));
        // Both schemes end with status C. The selected one is accepted and the unselected one
        // abandoned.
        assertEquals("C accept", stored("cim_depositscheme", 61).getString("status") + " " + stored("cim_depositscheme", 61).getString("bizstatus"));
        assertEquals("C abandon", stored("cim_depositscheme", 62).getString("status") + " " + stored("cim_depositscheme", 62).getString("bizstatus"));
    }

    @Test
    void job3AnApplicationWithAnAuditedReleaseIsNotUnaudited() {
        // DA-3 links to audited release RL-71, and DA-4 to saved release RL-72.
        givenData("{'cim_deposit_apply': [{'id': 3, 'billno': 'DA-3', 'billstatus': 'C'}, {'id': 4, 'billno': 'DA-4', 'billstatus': 'C'}],"
                + "'cim_release': [{'id': 71, 'billno': 'RL-71', 'billstatus': 'C'}, {'id': 72, 'billno': 'RL-72', 'billstatus': 'A'}],"
                + "'links': [{'source': {'entity': 'cim_deposit_apply', 'id': 3}, 'target': {'entity': 'cim_release', 'id': 71}},"
                + " {'source': {'entity': 'cim_deposit_apply', 'id': 4}, 'target': {'entity': 'cim_release', 'id': 72}}]}");

        OperationResult result = run("unaudit", "cim_deposit_apply", 3L, 4L);

        // Only the audited downstream bill blocks, and the message names its entity and bill
        // number.
        assertEquals(List.of("存在下游单据：cim_release RL-71。"), messages(result));
        // DA-4 goes back to A even though its saved release still links to it.
        assertEquals("A", stored("cim_deposit_apply", 4).getString("billstatus"));
    }

    @Test
    void job4DeletingAResubmittedCopyClearsTheFlagOnItsSource() {
        // DA-2 is the resubmitted copy of DA-1, named by resubmitbillid.
        givenData("{'cim_deposit_apply': ["
                + "{'id': 1, 'billno': 'DA-1', 'billstatus': 'A', 'isresubmit': true},"
                + "{'id': 2, 'billno': 'DA-2', 'billstatus': 'A', 'resubmitbillid': 1}]}");

        TmcOperateServiceHelper.execOperate("delete", "cim_deposit_apply", new Object[]{2L}, OperateOption.create());

        assertNull(stored("cim_deposit_apply", 2));
        // Deleting the copy clears isresubmit on DA-1.
        assertFalse(stored("cim_deposit_apply", 1).getBoolean("isresubmit"));
    }

    @Test
    void job5ResubmittingFlagsTheApplicationAndSavesAFreshCopy() {
        // The application is audited and its bank status is TF.
        givenData("{'cim_deposit_apply': [{'id': 1, 'billno': 'DA-1', 'billstatus': 'C', 'bebankstatus': 'TF', 'amount': 50.00}]}");

        run("recommitbe", "cim_deposit_apply", 1L);

        assertTrue(stored("cim_deposit_apply", 1).getBoolean("isresubmit"));
        // The copy is the second stored application, after DA-1.
        DynamicObject copy = Store.get().loadAll("cim_deposit_apply").get(1);
        // The copy points back at DA-1 and starts saved as A. Its bank status is empty rather than
        // null, and it has no isresubmit flag.
        assertEquals(List.of(1L, "A", "", false), List.of(copy.getLong("resubmitbillid"), copy.getString("billstatus"), copy.getString("bebankstatus"), copy.getBoolean("isresubmit")));
    }

    // Deposits

    private static final String RENEWABLE = "{'id': %d, 'billno': 'DP-%1$d', 'billstatus': 'C', 'bizstatus': 'subscribe_done', 'org': {'entity': 'bos_org', 'id': 100},"
            + " 'intdate': '2025-06-30', 'expiredate': '2026-06-30', 'surplusamount': 600.00, 'profitamount': 12.00, 'expireredeposit': '%s'}";

    @Test
    void job6RenewalStartsAtExpiryForTheSameTermWithSurplusAndInterest() {
        // DP-1's dates are moved to an end-of-month term and it renews principal with interest.
        // DP-2 keeps the template dates and renews principal only.
        givenData("{'cim_deposit': [" + String.format(RENEWABLE, 1, "prinintredeposit").replace("'intdate': '2025-06-30', 'expiredate': '2026-06-30'",
                "'intdate': '2025-08-31', 'expiredate': '2026-02-28'") + "," + String.format(RENEWABLE, 2, "principalredeposit") + "]}");
        OperateOption option = OperateOption.create();
        // Marks the renewal as run by a user. The scheduled-renewal test runs a similar deposit
        // without this variable and is refused on the expiry and automatic-renewal rules.
        option.setVariableValue("OPERATE_BY_USER", "1");

        run("redeposit", "cim_deposit", option, 1L, 2L);

        // The two renewals are stored after the two seeded deposits.
        List<DynamicObject> renewals = Store.get().loadAll("cim_deposit").subList(2, 4);
        // six whole months (as plusMonths counts them) renew by six months
        assertEquals(List.of("2026-02-28", "2026-08-28", "DP-1", "A"),
                List.of(day(renewals.get(0), "intdate"), day(renewals.get(0), "expiredate"), renewals.get(0).getString("srcdepositno"), renewals.get(0).getString("billstatus")));
        // Principal and interest: surplus 600 plus profit 12 gives 612.
        assertEquals(0, new BigDecimal("612").compareTo(renewals.get(0).getBigDecimal("amount")));
        // Principal only: the surplus of 600.
        assertEquals(0, new BigDecimal("600").compareTo(renewals.get(1).getBigDecimal("amount")));
    }

    @Test
    void job6RenewalIsRefusedForUnauditedEndedOrInFlightDeposits() {
        // DP-1 is saved (B) and its business has ended. DP-2 is audited but has three bills in
        // flight: renewal DP-3 saved as A and naming it in srcdepositno, release 71 as B, and
        // release application 41 as A.
        givenData("{'cim_deposit': [{'id': 1, 'billno': 'DP-1', 'billstatus': 'B', 'bizstatus': 'subscribe_end'},"
                + "{'id': 2, 'billno': 'DP-2', 'billstatus': 'C'}, {'id': 3, 'billno': 'DP-3', 'billstatus': 'A', 'srcdepositno': 'DP-2'}],"
                + "'cim_release': [{'id': 71, 'billstatus': 'B', 'finbillno': {'entity': 'cim_deposit', 'id': 2}}],"
                + "'cim_deposit_apply': [{'id': 41, 'billstatus': 'A', 'applytype': 'release', 'deposit': {'entity': 'cim_deposit', 'id': 2}}]}");
        OperateOption option = OperateOption.create();
        option.setVariableValue("OPERATE_BY_USER", "1");

        // Renewal refuses the whole batch with one exception instead of per-bill messages.
        KDBizException e = assertThrows(KDBizException.class, () -> run("redeposit", "cim_deposit", option, 1L, 2L));

        // The messages are joined by newlines, DP-1's two first and then DP-2's three.
        assertEquals(String.join("\n", "续存失败，只有已审核的存款单才能续存。", "续存失败，存款单存款业务状态为已解活。",
                "续存失败，已存在在途的续存单。", "续存失败，存在在途的解活单。", "续存失败，存在在途的解活申请单。"), e.getMessage());
    }

    @Test
    void job6AScheduledRenewalNeedsExpiryTodayAndAutomaticRenewal() {
        // Without OPERATE_BY_USER, a noredeposit deposit fails both scheduled-renewal rules.
        givenData("{'cim_deposit': [" + String.format(RENEWABLE, 1, "noredeposit") + "]}");

        KDBizException e = assertThrows(KDBizException.class, () -> run("redeposit", "cim_deposit", 1L));

        assertEquals("续存失败，只有“到期日期”等于今日的存款单才能自动续存。\n续存失败，只有“到期续存”等于自动本金续存或自动本息续存的存款单才能自动续存。", e.getMessage());
    }

    @Test
    void job7AutoReleaseRefusesARenewingSettlementCenterDeposit() {
        // DP-1 is a bank deposit and goes through. DP-2 belongs to settlement center 12 and has
        // renewal DP-3 saved as B.
        givenData("{" + ORGS + "'cim_investvarieties': [{'id': 21, 'investtype': 'fixed'}],"
                + "'cim_deposit': [{'id': 1, 'billno': 'DP-1', 'billstatus': 'C', 'bizstatus': 'subscribe_done', 'expireredeposit': 'noredeposit',"
                + " 'investvarieties': {'entity': 'cim_investvarieties', 'id': 21}, 'finorginfo': {'entity': 'bd_finorginfo', 'id': 11}},"
                + "{'id': 2, 'billno': 'DP-2', 'billstatus': 'C', 'bizstatus': 'subscribe_part', 'expireredeposit': 'noredeposit',"
                + " 'investvarieties': {'entity': 'cim_investvarieties', 'id': 21}, 'finorginfo': {'entity': 'bd_finorginfo', 'id': 12}},"
                + "{'id': 3, 'billno': 'DP-3', 'billstatus': 'B', 'srcdepositno': 'DP-2'}]}");

        OperationResult result = run("autorelease", "cim_deposit", 1L, 2L);

        assertEquals(List.of(1L), result.getSuccessPkIds());
        // Both messages belong to DP-2.
        assertEquals(List.of("解活失败，该存款单存在在途的续存单。", "结算中心数据，此处不允许作自动解活。"), messages(result));
    }

    @Test
    void job8OnlyADepositSettledByHandIsActivated() {
        // DP-1 was settled by hand (hand_end); DP-2 is still live.
        givenData("{'cim_deposit': [{'id': 1, 'billno': 'DP-1', 'bizstatus': 'hand_end'}, {'id': 2, 'billno': 'DP-2', 'bizstatus': 'subscribe_done'}]}");

        OperationResult result = run("active", "cim_deposit", 1L, 2L);

        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("只有存款业务状态为“手工结清”，才能操作“激活存单”。"), messages(result));
    }

    @Test
    void job9ADepositWithRenewalsOrLivePaymentsIsNotUnaudited() {
        // DP-1 has renewals DP-11 (B) and DP-12 (C) naming it in srcdepositid. DP-2 links to
        // payment PAY-81 with status D, and DP-3 to PAY-82 with status G.
        givenData("{'cim_deposit': [{'id': 1, 'billno': 'DP-1', 'billstatus': 'C'}, {'id': 2, 'billno': 'DP-2', 'billstatus': 'C'},"
                + "{'id': 3, 'billno': 'DP-3', 'billstatus': 'C'}, {'id': 4, 'billno': 'DP-4', 'billstatus': 'C'},"
                + "{'id': 11, 'billno': 'DP-11', 'billstatus': 'B', 'srcdepositid': 1}, {'id': 12, 'billno': 'DP-12', 'billstatus': 'C', 'srcdepositid': 1}],"
                + "'cas_paybill': [{'id': 81, 'billno': 'PAY-81', 'billstatus': 'D'}, {'id': 82, 'billno': 'PAY-82', 'billstatus': 'G'}],"
                + "'links': [{'source': {'entity': 'cim_deposit', 'id': 2}, 'target': {'entity': 'cas_paybill', 'id': 81}},"
                + " {'source': {'entity': 'cim_deposit', 'id': 3}, 'target': {'entity': 'cas_paybill', 'id': 82}}]}");

        OperationResult result = run("unaudit", "cim_deposit", 1L, 2L, 3L, 4L);

        // Renewals block whatever their status and are listed together. A payment with status D
        // blocks; one with status G does not.
        assertEquals(List.of("存在续存生成的单据[DP-11,DP-12]，不允许反审核。", "存在下游单据：cas_paybill PAY-81。"), messages(result));
        // DP-3 and DP-4 are unaudited.
        assertEquals(List.of(3L, 4L), result.getSuccessPkIds());
    }

    @Test
    void job10AnAgreementWithARenewalInFlightIsNotRenewedAgain() {
        // AD-2 has renewal AD-3 saved as B, which names it in srcdepositno.
        givenData("{'cim_agreement_deposit': ["
                + "{'id': 1, 'billno': 'AD-1', 'billstatus': 'C', 'autoredeposit': true, 'status': 'normal', 'enddate': '2026-12-31'},"
                + "{'id': 2, 'billno': 'AD-2', 'billstatus': 'C', 'autoredeposit': true, 'status': 'normal', 'enddate': '2026-12-31'},"
                + "{'id': 3, 'billno': 'AD-3', 'billstatus': 'B', 'status': 'normal', 'srcdepositno': 'AD-2'}]}");

        OperationResult result = run("autoredeposit", "cim_agreement_deposit", 1L, 2L);

        // Only AD-1 is renewed.
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals(List.of("已存在在途的续期单。"), messages(result));
    }

    // Accruals

    @Test
    void job11AnAccrualWaitsForAnUnfinishedRevenueBillOfItsDeposit() {
        // PI-21 is on deposit 1, whose revenue DR-32 is audited. PI-22 is on deposit 2, whose
        // DR-31 is still saved as A.
        givenData("{'cim_dptrevenue': [{'id': 31, 'billno': 'DR-31', 'billstatus': 'A', 'sourcebillid': 2}, {'id': 32, 'billno': 'DR-32', 'billstatus': 'C', 'sourcebillid': 1}],"
                + "'cim_depositpreint': [{'id': 21, 'billno': 'PI-21', 'billstatus': 'A', 'sourcebillid': 1}, {'id': 22, 'billno': 'PI-22', 'billstatus': 'A', 'sourcebillid': 2}]}");

        OperationResult result = run("submit", "cim_depositpreint", 21L, 22L);

        assertEquals(List.of("存款单存在在途的收益单【DR-31】，请先审核或删除。"), messages(result));
        // PI-21 is submitted to B.
        assertEquals("B", stored("cim_depositpreint", 21).getString("billstatus"));
    }

    @Test
    void job12AnAccrualMustEndAfterTheLastOneOrFromTheValueDate() {
        // Deposit 1 has already accrued up to endpreinstdate. Deposit 2 has no earlier accrual and
        // only a value date.
        givenData("{'cim_deposit': [{'id': 1, 'intdate': '2026-01-01', 'endpreinstdate': '2026-02-28'}, {'id': 2, 'intdate': '2026-03-15'}],"
                + "'cim_depositpreint': [{'id': 21, 'billno': 'PI-21', 'sourcebillid': 1, 'prestenddate': '2026-02-28'},"
                + "{'id': 22, 'billno': 'PI-22', 'sourcebillid': 2, 'prestenddate': '2026-03-14'},"
                + "{'id': 23, 'billno': 'PI-23', 'sourcebillid': 2, 'prestenddate': '2026-03-15'}]}");

        OperationResult result = run("audit", "cim_depositpreint", 21L, 22L, 23L);

        // PI-21 ends on the last accrual end, not after it. PI-22 ends the day before the value
        // date. PI-23 ends on the value date, which is allowed and audited.
        assertEquals(List.of("预提结束日要大于存款单上次预提结束日。", "预提结束日要大于或等于存款起息日。"), messages(result));
        assertEquals("C", stored("cim_depositpreint", 23).getString("billstatus"));
    }

    @Test
    void job13UnauditRollsTheDepositBackToTheLatestOtherAccrual() {
        // P-2's end matches the deposit's current endpreinstdate; P-1 ends one month earlier.
        givenData("{'cim_deposit': [{'id': 1, 'billno': 'D-1', 'billstatus': 'C', 'endpreinstdate': '2026-03-31',"
                + " 'lastrevenuedate': '2026-01-31'}],"
                + "'cim_depositpreint': ["
                + "{'id': 21, 'billno': 'P-1', 'billstatus': 'C', 'sourcebillid': 1, 'operatetype': 'preint',"
                + " 'writeoffstatus': 'no_writeoff', 'prestenddate': '2026-02-28'},"
                + "{'id': 22, 'billno': 'P-2', 'billstatus': 'C', 'sourcebillid': 1, 'operatetype': 'preint',"
                + " 'writeoffstatus': 'no_writeoff', 'prestenddate': '2026-03-31'}]}");

        TmcOperateServiceHelper.execOperate("unaudit", "cim_depositpreint", new Object[]{22L}, OperateOption.create());

        // The expected end is one day before P-1's prestenddate.
        assertEquals("2026-02-27", DateUtils.formatString(stored("cim_deposit", 1).getDate("endpreinstdate"), "yyyy-MM-dd"));
        // The unaudited accrual returns to A.
        assertEquals("A", stored("cim_depositpreint", 22).getString("billstatus"));
    }

    // Releases and deposit revenue

    private static final String RELEASED = ORGS + "'cim_deposit': ["
            + "{'id': 51, 'billno': 'DP-51', 'amount': 1000.00, 'bizstatus': 'subscribe_done'},"
            + "{'id': 52, 'billno': 'DP-52', 'amount': 300.00, 'redeemamount': 100.00, 'bizstatus': 'subscribe_part'}],"
            + "'cim_deposit_apply': [{'id': 41, 'billno': 'DA-41', 'applystatus': 'unhandle'}],"
            + "'cim_release': [{'id': 1, 'billno': 'RL-1', 'billstatus': 'B', 'finorginfo': {'entity': 'bd_finorginfo', 'id': %d},"
            + " 'finbillno': {'entity': 'cim_deposit', 'id': 51}, 'amount': 400.00, 'redeemdate': '2026-04-01', 'apply': {'entity': 'cim_deposit_apply', 'id': 41},"
            + " 'isrevenue': true, 'realrevenue': 25.00},"
            + "{'id': 2, 'billno': 'RL-2', 'billstatus': 'B', 'finbillno': {'entity': 'cim_deposit', 'id': 52}, 'amount': 200.00, 'redeemdate': '2026-04-02'}],"
            + "'cim_dptrevenue': [{'id': 31, 'billno': 'DR-31', 'srcreleaseid': 1, 'actpreinstamt': 20.00,"
            + " 'entrys': [{'id': 311, 'instprincipalamt': 400.00, 'instdays': 90, 'ratetrandays': 360}]}]";

    @Test
    void job14AuditWritesRevenueDepositsAndApplicationBack() {
        // RL-1 belongs to bank institution 11.
        givenData("{" + String.format(RELEASED, 11) + "}");

        // Both releases are audited together.
        run("audit", "cim_release", 1L, 2L);

        DynamicObject revenue = stored("cim_dptrevenue", 31);
        // The revenue's actpreinstamt of 20 is replaced by RL-1's realrevenue of 25.
        assertEquals(0, new BigDecimal("25").compareTo(revenue.getBigDecimal("actpreinstamt")));
        // The entry gives a principal-year of 400 × 90 / 360 = 100, and 25 × 100 / 100 = 25.
        assertEquals(0, new BigDecimal("25").compareTo(revenue.getBigDecimal("realrate")));
        DynamicObject partly = stored("cim_deposit", 51);
        assertEquals(List.of("subscribe_part", "2026-04-01"), List.of(partly.getString("bizstatus"), day(partly, "lastredeemdate")));
        // Deposit 51: 1000 − 400 leaves 600, so it is partly released.
        assertEquals(0, new BigDecimal("600").compareTo(partly.getBigDecimal("surplusamount")));
        DynamicObject ended = stored("cim_deposit", 52);
        assertEquals("subscribe_end", ended.getString("bizstatus"));
        // Deposit 52: 300 − 100 already redeemed − 200 leaves 0, so it has ended.
        assertEquals(0, BigDecimal.ZERO.compareTo(ended.getBigDecimal("surplusamount")));
        // The linked application is marked handled.
        assertEquals("handled", stored("cim_deposit_apply", 41).getString("applystatus"));
    }

    @Test
    void job14ASettlementCenterReleaseIsPushedAndCompensatedAfterTheAudit() {
        // RL-1 belongs to settlement center 12, and the deposits move to ifm_deposit. The trailing
        // quote in the replaced text leaves cim_deposit_apply unchanged.
        givenData("{" + String.format(RELEASED, 12).replace("cim_deposit'", "ifm_deposit'") + "}");
        // Clearing the property in finally keeps it away from other tests.
        System.setProperty("kd.cim.relateappset", "true");
        // Only log entries written by this run are compared.
        int logAt = OperationEngine.log().size();
        try {
            run("audit", "cim_release", 1L);
        } finally {
            System.clearProperty("kd.cim.relateappset");
        }

        // The indented push runs inside the audit. The receipt push follows it, because the
        // consistency helper queues it for after commit.
        assertEquals(List.of("cim_release.audit [1] success", "  ifm_release.pushtranshandlebill [] success", "ifm_release.releaseBillPushRecService [] success"),
                OperationEngine.log().subList(logAt, OperationEngine.log().size()));
        // The settlement center deposit is updated: 1000 − 400 leaves it partly released.
        assertEquals("subscribe_part", stored("ifm_deposit", 51).getString("bizstatus"));
    }
    @Test
    void job15OnlyTheLastReleaseWithoutLaterBatchesOrDownstreamBillsIsUnaudited() {
        // RL-4 and RL-5 share deposit 51 and a date, and RL-5 was created later. RL-7's deposit 53
        // is in batch 91, created after RL-7. RL-6 links a receipt, and RL-8 a revenue bill.
        givenData("{'cim_release': ["
                + "{'id': 4, 'billno': 'RL-4', 'billstatus': 'C', 'finbillno': {'entity': 'cim_deposit', 'id': 51}, 'redeemdate': '2026-04-01', 'createtime': '2026-04-01 09:00:00'},"
                + "{'id': 5, 'billno': 'RL-5', 'billstatus': 'C', 'finbillno': {'entity': 'cim_deposit', 'id': 51}, 'redeemdate': '2026-04-01', 'createtime': '2026-04-01 10:00:00'},"
                + "{'id': 7, 'billno': 'RL-7', 'billstatus': 'C', 'finbillno': {'entity': 'cim_deposit', 'id': 53}, 'redeemdate': '2026-05-01', 'createtime': '2026-05-01 09:00:00'},"
                + "{'id': 6, 'billno': 'RL-6', 'billstatus': 'C'}, {'id': 8, 'billno': 'RL-8', 'billstatus': 'C'}],"
                + "'cim_dptrevenuebatch': [{'id': 91, 'createtime': '2026-05-02 10:00:00', 'entry': [{'id': 911, 'loanbillid': 53}]}],"
                + "'cas_recbill': [{'id': 81, 'billno': 'REC-81'}], 'cim_dptrevenue': [{'id': 82, 'billno': 'DR-82'}],"
                + "'links': [{'source': {'entity': 'cim_release', 'id': 6}, 'target': {'entity': 'cas_recbill', 'id': 81}},"
                + " {'source': {'entity': 'cim_release', 'id': 8}, 'target': {'entity': 'cim_dptrevenue', 'id': 82}}]}");

        OperationResult result = run("unaudit", "cim_release", 4L, 5L, 7L, 6L, 8L);

        // The three messages belong to RL-4, RL-6 and RL-7, in that order.
        assertEquals(List.of("该解活单不是最后一张解活单，请根据生成的顺序倒序反审核。", "存在下游单据：cas_recbill REC-81。",
                "该解活单存在后续的收益批量处理单，不允许反审核。"), messages(result));
        // RL-5 is the latest release of deposit 51, and a downstream revenue bill does not block
        // RL-8.
        assertEquals(List.of(5L, 8L), result.getSuccessPkIds());
    }

    @Test
    void job16DeletingReleasesReopensTheApplicationAndTheResubmittedSource() {
        // Release 1 came from application 41; release 2 is the resubmitted copy of release 3.
        givenData("{'cim_deposit_apply': [{'id': 41, 'applystatus': 'handled'}],"
                + "'cim_release': [{'id': 1, 'billstatus': 'A', 'apply': {'entity': 'cim_deposit_apply', 'id': 41}},"
                + "{'id': 2, 'billstatus': 'A', 'srcdepositid': 3}, {'id': 3, 'billstatus': 'C', 'isresubmit': true}]}");

        run("delete", "cim_release", 1L, 2L);

        // Only release 3 remains. The application goes back to unhandle, and release 3 loses its
        // resubmit flag.
        assertEquals(List.of(1, "unhandle", false), List.of(Store.get().loadAll("cim_release").size(),
                stored("cim_deposit_apply", 41).getString("applystatus"), stored("cim_release", 3).getBoolean("isresubmit")));
    }

    @Test
    void job17ResubmittingAReleaseDropsItsRevenueAndLinksTheCopyToTheApplication() {
        // Revenue 31 belongs to release 1 through srcreleaseid.
        givenData("{'cim_deposit_apply': [{'id': 41}], 'cim_dptrevenue': [{'id': 31, 'srcreleaseid': 1}],"
                + "'cim_release': [{'id': 1, 'billno': 'RL-1', 'billstatus': 'C', 'bebankstatus': 'TF', 'sourcebilltype': 'cim_deposit_apply'}],"
                + "'links': [{'source': {'entity': 'cim_deposit_apply', 'id': 41}, 'target': {'entity': 'cim_release', 'id': 1}},"
                + " {'source': {'entity': 'cim_deposit', 'id': 51}, 'target': {'entity': 'cim_dptrevenue', 'id': 31}}]}");

        run("recommitbe", "cim_release", 1L);

        DynamicObject copy = Store.get().loadAll("cim_release").get(1);
        // The copy names its source in srcdepositid and starts as A, and the source is flagged.
        assertEquals(List.of(1L, "A", true), List.of(copy.getLong("srcdepositid"), copy.getString("billstatus"), stored("cim_release", 1).getBoolean("isresubmit")));
        // The source's revenue bill is deleted.
        assertNull(stored("cim_dptrevenue", 31));
        // Application 41 is linked to the copy.
        assertTrue(Store.get().links().stream().anyMatch(l -> l.sourceId == 41L && l.targetId == copy.getLong("id")));
        // Two links remain in all.
        assertEquals(2, Store.get().links().size());
    }

    @Test
    void job18RevenueSubmitChecksTheDepositsLastRevenueDateAndUnfinishedBills() {
        // DR-1 matches deposit 51's lastrevenuedate, but DR-2's earlier date does not. Deposit 52
        // has accrual PI-21 saved as B, and deposit 53 has release RL-71 saved as A.
        givenData("{'cim_deposit': [{'id': 51, 'lastrevenuedate': '2026-03-31'}, {'id': 52}, {'id': 53}],"
                + "'cim_dptrevenue': ["
                + "{'id': 1, 'billno': 'DR-1', 'billstatus': 'A', 'sourcebillid': 51, 'lastrevenuedate': '2026-03-31', 'revenuesort': 'revenue'},"
                + "{'id': 2, 'billno': 'DR-2', 'billstatus': 'A', 'sourcebillid': 51, 'lastrevenuedate': '2026-02-28', 'revenuesort': 'revenue'},"
                + "{'id': 3, 'billno': 'DR-3', 'billstatus': 'A', 'sourcebillid': 52, 'revenuesort': 'revenue'},"
                + "{'id': 4, 'billno': 'DR-4', 'billstatus': 'A', 'sourcebillid': 53, 'revenuesort': 'revenue'}],"
                + "'cim_depositpreint': [{'id': 21, 'billno': 'PI-21', 'billstatus': 'B', 'sourcebillid': 52, 'operatetype': 'preint', 'writeoffstatus': 'no_writeoff'}],"
                + "'cim_release': [{'id': 71, 'billno': 'RL-71', 'billstatus': 'A', 'finbillno': {'entity': 'cim_deposit', 'id': 53}}]}");

        OperationResult result = run("submit", "cim_dptrevenue", 1L, 2L, 3L, 4L);

        assertEquals(List.of("存款单的上次收益日期已变更，请删除后重新生成存款收益处理单。", "存款单存在在途的预提单【PI-21】，请先审核或删除。",
                "该定期存款单（或通知存款单）存在状态非“已审核”的解活单“RL-71”，请先处理对应解活单。"), messages(result));
        // Only DR-1 is submitted.
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }

    @Test
    void job19OnlyAuditedSettlementCenterRevenueOfALiveDepositIsPushed() {
        // DR-1 is settlement center revenue on live DP-51, reached through loanbillno. DR-2
        // belongs to bank 11. DR-3's DP-52 has ended.
        givenData("{" + ORGS + "'cim_deposit': [{'id': 51, 'billno': 'DP-51', 'bizstatus': 'subscribe_done'}, {'id': 52, 'billno': 'DP-52', 'bizstatus': 'subscribe_end'}],"
                + "'cim_dptrevenue': ["
                + "{'id': 1, 'billno': 'DR-1', 'billstatus': 'C', 'confirmstatus': 'waitsubmit', 'finorginfo': {'entity': 'bd_finorginfo', 'id': 12}, 'loanbillno': 'DP-51'},"
                + "{'id': 2, 'billno': 'DR-2', 'billstatus': 'C', 'confirmstatus': 'waitsubmit', 'finorginfo': {'entity': 'bd_finorginfo', 'id': 11}, 'loanbillno': 'DP-51'},"
                + "{'id': 3, 'billno': 'DR-3', 'billstatus': 'C', 'confirmstatus': 'yetreturn', 'finorginfo': {'entity': 'bd_finorginfo', 'id': 12}, 'loanbillno': 'DP-52'}]}");

        OperationResult result = run("pushsettlecenter", "cim_dptrevenue", 1L, 2L, 3L);

        assertEquals(List.of("只能对存款机构为结算中心的存款收益处理单进行操作，请重新选择数据。",
                "只能对已存款或已部分解活业务状态的定期（通知）存款单进行操作，请重新选择数据。"), messages(result));
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }

    // Deposit init

    @Test
    void job20HandEnteredInitValuesMustFitTheAmountAndTheValueDate() {
        // DI-1 is consistent. DI-2 breaks five rules: 100.01 exceeds 100, a redeem amount has no
        // date, the accrual end is not after the value date, the revenue date is before it, and
        // the revenue date has no amount. DI-3's accrual date is before its revenue date.
        givenData("{'cim_deposit_init': ["
                + "{'id': 1, 'billno': 'DI-1', 'billstatus': 'A', 'amount': 100.00, 'intdate': '2025-01-01', 'handredeemamt': 100.00, 'handlastredeemdate': '2025-01-01',"
                + " 'handendpredate': '2025-06-30', 'handlastrevenuedate': '2025-06-30', 'handrevenueamt': 8.00},"
                + "{'id': 2, 'billno': 'DI-2', 'billstatus': 'A', 'amount': 100.00, 'intdate': '2025-01-01', 'handredeemamt': 100.01,"
                + " 'handendpredate': '2025-01-01', 'handlastrevenuedate': '2024-12-31'},"
                + "{'id': 3, 'billno': 'DI-3', 'billstatus': 'A', 'intdate': '2025-01-01', 'handendpredate': '2025-03-31', 'handlastrevenuedate': '2025-06-30', 'handrevenueamt': 5.00}]}");

        OperationResult result = run("submit", "cim_deposit_init", 1L, 2L, 3L);

        assertEquals(List.of("已解活金额必须小于等于存款金额。", "“最后一次解活时间”与“已解活金额”的值应满足条件：“同时为空”，或者“同时不为空”。",
                "上次预提结束日必须大于存款起息日。", "上次收益日必须大于等于存款起息日。", "上次收益日与已收益金额要么同时为空要么同时不为空。",
                "上次预提日不能小于上次收益日。"), messages(result));
        // DI-1 is submitted to B.
        assertEquals("B", stored("cim_deposit_init", 1).getString("billstatus"));
    }

    @Test
    void job21AnInitDepositWithLiveDownstreamOrBatchBillsIsNotUnaudited() {
        // DI-1 links as a notice deposit to non-init NR-71. DI-2 links to init release RL-72. DI-3
        // is in accrual batch PB-81 through loanbillid.
        givenData("{'cim_deposit_init': [{'id': 1, 'billno': 'DI-1', 'billstatus': 'C'}, {'id': 2, 'billno': 'DI-2', 'billstatus': 'C'},"
                + "{'id': 3, 'billno': 'DI-3', 'billstatus': 'C'}],"
                + "'cim_noticerelease': [{'id': 71, 'billno': 'NR-71', 'isinit': false}], 'cim_release': [{'id': 72, 'billno': 'RL-72', 'isinit': true}],"
                + "'cim_depositprebatch': [{'id': 81, 'billno': 'PB-81', 'entry': [{'id': 811, 'loanbillid': 3}]}],"
                + "'links': [{'source': {'entity': 'cim_noticedeposit', 'id': 1}, 'target': {'entity': 'cim_noticerelease', 'id': 71}},"
                + " {'source': {'entity': 'cim_deposit', 'id': 2}, 'target': {'entity': 'cim_release', 'id': 72}}]}");

        OperationResult result = run("unaudit", "cim_deposit_init", 1L, 2L, 3L);

        // A downstream init bill does not block, but a non-init one or a batch entry does.
        assertEquals(List.of("存在下游单据：cim_noticerelease NR-71。", "已存在下游预提批量处理单据：PB-81。"), messages(result));
        // DI-2 is unaudited.
        assertEquals("A", stored("cim_deposit_init", 2).getString("billstatus"));
    }

    @Test
    void job22HistoryIsAddedOnlyOnceToAnAuditedInitDeposit() {
        // DI-4 already has init revenue 31 naming it in sourcebillid. DI-3 has a
        // handlastredeemdate, while DI-1 has only a redeemed amount.
        givenData("{'cim_deposit_init': [{'id': 1, 'billno': 'DI-1', 'billstatus': 'C', 'isinit': true, 'handredeemamt': 20.00},"
                + "{'id': 3, 'billno': 'DI-3', 'billstatus': 'C', 'isinit': true, 'handredeemamt': 20.00, 'handlastredeemdate': '2025-06-30'},"
                + "{'id': 4, 'billno': 'DI-4', 'billstatus': 'C', 'isinit': true, 'handrevenueamt': 8.00}],"
                + "'cim_dptrevenue': [{'id': 31, 'sourcebillid': 4, 'isinit': true}]}");

        OperationResult result = run("historyupdate", "cim_deposit_init", 1L, 3L, 4L);

        // DI-3 gets the release message and DI-4 the revenue message.
        assertEquals(List.of("该单已补录过初始化解活单。", "该单已补录过初始化收益单。"), messages(result));
        // Only DI-1 has its history added.
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }
}
