/*
 * Renews fixed deposits: the new deposit starts on the source's expiry date and runs for the same
 * term; its amount is the source's surplus, plus the source's interest (profitamount) when the
 * expiry renewal is of principal and interest.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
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
        LocalDate newExpireDate = expireDate.plus(Period.between(intDate, expireDate));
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
