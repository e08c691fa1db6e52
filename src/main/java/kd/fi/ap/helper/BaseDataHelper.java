/*
 * Looks up base data for the AP code. getExchangeRate loads every bd_exrate record of a currency
 * pair, keeps those effective on or before the date, and returns the excval of the latest one, or
 * throws when none is effective.
 */
package kd.fi.ap.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础资料取数
 */
public class BaseDataHelper {

    /**
     * 取该币别对本位币在该日期生效的汇率（汇率表 bd_exrate：currency、basecurrency、effectdate、excval），
     * 即生效日期不晚于该日期的最近一条
     */
    public static BigDecimal getExchangeRate(long currId, long baseCurrId, long orgId, Date date) {
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate", "effectdate,excval",
                new QFilter[] {new QFilter("currency", "=", currId), new QFilter("basecurrency", "=", baseCurrId)});
        // !after keeps a rate that takes effect on the date itself. With TestData's rates of 7.1
        // from 2026-01-01 and 7.2 from 2026-03-01, 2026-02-28 gives 7.1, 2026-03-01 gives 7.2, and
        // 2025-12-31 throws with that date in the message.
        return Arrays.stream(rates).filter(rate -> !rate.getDate("effectdate").after(date))
                .max(Comparator.comparing(rate -> rate.getDate("effectdate")))
                .map(rate -> rate.getBigDecimal("excval"))
                .orElseThrow(() -> new KDBizException(ResManager.loadKDString("%s没有生效的汇率。", "BaseDataHelper_0", "fi-ap-formplugin",
                        new SimpleDateFormat("yyyy-MM-dd").format(date))));
    }
}
