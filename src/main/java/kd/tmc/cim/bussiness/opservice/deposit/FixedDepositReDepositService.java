/*
 * Renews fixed deposits: the new deposit starts on the source's expiry date and runs for the same
 * term (as many months when the term is of whole months, else as many days); its amount is the
 * source's surplus, plus the source's interest (profitamount) when the expiry renewal is of
 * principal and interest.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;

/**
 * 定期存款续存
 */
public class FixedDepositReDepositService extends AbstractReDepositService {

    @Override
    void setExtValue(DynamicObject newDepositBill, DynamicObject depositBill) {
        LocalDate intDate = toLocalDate(depositBill.getDate("intdate"));
        LocalDate expireDate = toLocalDate(depositBill.getDate("expiredate"));
        // 整月期限按月数续存，否则按天数续存
        long months = ChronoUnit.MONTHS.between(YearMonth.from(intDate), YearMonth.from(expireDate));
        LocalDate newExpireDate = intDate.plusMonths(months).equals(expireDate)
                ? expireDate.plusMonths(months) : expireDate.plusDays(ChronoUnit.DAYS.between(intDate, expireDate));
        newDepositBill.set("intdate", depositBill.getDate("expiredate"));
        newDepositBill.set("expiredate", Date.from(newExpireDate.atStartOfDay(ZoneId.systemDefault()).toInstant()));

        BigDecimal amount = depositBill.getBigDecimal("surplusamount");
        BigDecimal interest = depositBill.getBigDecimal("profitamount");
        if (ExpireRedepositTypeEnum.PRININTREDEPOSIT.getValue().equals(depositBill.getString("expireredeposit"))) {
            amount = amount.add(interest);
        }
        newDepositBill.set("amount", amount);
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
