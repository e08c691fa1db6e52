/*
 * Derives an invoice's tax rate in percent as tax × 100 / amount, rounded half-up to two places.
 * For example, tax 13 on amount 100 gives 13.00, and an amount of zero returns BigDecimal.ZERO
 * without dividing.
 */
package kd.fi.ap.piaozone;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票采集取数
 */
public class InvoiceCollectHelper {

    /**
     * 税率（%）= 税额 / 金额 × 100，保留两位；金额为 0 时为 0
     */
    public static BigDecimal calculateTaxRate(DynamicObject invoice) {
        BigDecimal amount = invoice.getBigDecimal("amount");
        if (amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return invoice.getBigDecimal("tax").multiply(BigDecimal.valueOf(100)).divide(amount, 2, RoundingMode.HALF_UP);
    }
}
