/*
 * Checks and completes one imported payment-bill row before it is saved, working on the row map
 * kept in the inherited data field together with the inherited orgId and base-currency fields. The
 * checks run in a fixed order. Currency is resolved before the exchange rate because the rate
 * check compares currency numbers. The rate is settled before the entry loop because each entry's
 * local amount is multiplied by it. Any exception from any step is caught, its message added to
 * the import log, and the row rejected by returning false.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 付款单导入插件
 */

@Deprecated
public class PaidBillImport extends ApAbstractImport {

    /**
     * Created for the org of the first row this instance handles and reused until a row names another org.
     */
    private InitHelper init = null;

    /**
     * Org id that the cached init helper was built for, compared with orgId on every row.
     */
    private long initOrgId;

    /**
     * 导入前校验并补全数据
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> settings, List<ImportLogger.ImportLog> errors) {
        super.beforeImportData(data, settings, errors);
        try {
            // 检查组织
            super.checkOrg();
            // 检查非空
            checkNull("payorg", ResManager.loadKDString("付款组织", "PaidBillImport_old_0", "fi-ap-formplugin"));

            // 单据状态,导入时忽略
            data.remove("billstatus");

            // Rebuilds the AP init helper only when the row's org differs from the cached one.
            // Rows for orgs A, A, B therefore create it twice, and the B helper's start date
            // bounds later B rows.
            if (init == null || initOrgId != orgId) {
                init = new InitHelper(orgId, "ap_init");
                initOrgId = orgId;
            }

            // 日期
            checkDate("bizdate", ResManager.loadKDString("付款日期", "PaidBillImport_old_1", "fi-ap-formplugin"), true, null, init.getStartDate(), null);

            // Fills a default payment type only when the row left it empty.
            checkPaymentType();

            // 业务类型
            data.put("biztype", "10");

            // 枚举
            checkEnum("payeetype", ResManager.loadKDString("收款方类型", "PaidBillImport_old_2", "fi-ap-formplugin"),
                    false, new String[]{"bd_customer", "bd_supplier", "bos_user", "bos_org"}, "bd_supplier");

            // Runs after payeetype has been checked, because it chooses the lookup entity by that
            // value.
            checkPayee();
            // F7
            checkF7("currency", ResManager.loadKDString("结算币别", "PaidBillImport_old_3", "fi-ap-formplugin"), false, "CNY");
            // The currency is looked up by number or name, so a row may give either.
            JSONObject currency = (JSONObject) data.get("currency");
            Optional<DynamicObject> dyn_currency = super.getDynamicObjectByNumberOrName("bd_currency", currency, "id,number,name");
            // The exception is caught below and becomes an import log entry rather than stopping
            // the whole import.
            if (!dyn_currency.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("结算币别信息不存在", "PaidBillImport_old_4", "fi-ap-formplugin"));
            }
            // Replaces whatever the row gave with the stored number, so checkExchangeRate can
            // compare numbers even when the row named the currency by name.
            currency.put("number", dyn_currency.get().getString("number"));

            // 汇率
            checkExchangeRate(dyn_currency.get().getLong("id"));

            // 结算方式
            checkF7("settletype", ResManager.loadKDString("结算方式", "PaidBillImport_old_5", "fi-ap-formplugin"), false, null);

            // 分录
            JSONArray entry = (JSONArray) data.get("entry");

            // A row with no entry array throws a NullPointerException here, which the catch below
            // logs.
            for (int i = 0; i < entry.size(); i++) {
                JSONObject o = (JSONObject) entry.get(i);

                // 本次付款
                checkEntryActAmount(o, i);

                // 核心单据类型
                checkEntryEnum("e_corebilltype", ResManager.loadKDString("核心单据类型", "PaidBillImport_old_6", "fi-ap-formplugin"), o, i, false,
                        new String[]{"pm_purorderbill"}, null);

                // An entry may carry a material or an expense item, never both; the message
                // reports the row 1-based.
                if (o.get("e_material") != null && o.get("e_expenseitem") != null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行分录,物料与费用项目不能同时录入", "PaidBillImport_old_7", "fi-ap-formplugin"), i + 1));
                }
            }
            // True only when every check passed; any thrown exception skips this.
            return true;
        } catch (Exception exc) {
            // Uses the exception's own message, so lookup and parse failures are logged as thrown.
            errors.add(new ImportLogger.ImportLog(exc.getMessage()));
        }
        return false;
    }

    /**
     * 未填写时取默认付款类型
     */
    private void checkPaymentType() {
        // Reads the inherited data field rather than a parameter.
        JSONObject paymentType = (JSONObject) this.data.get("paymenttype");
        if (paymentType == null) {
            // Loads one fixed payment-bill-type record by id; if it is not found, paymenttype
            // stays absent.
            DynamicObject business = BusinessDataServiceHelper.loadSingleFromCache(
                    180908615723421696L, "cas_paymentbilltype", "number");

            if (business != null) {
                paymentType = new JSONObject();
                paymentType.put("number", business.get("number"));
                data.put("paymenttype", paymentType);
            }
        }
    }

    /**
     * Does nothing when no payee was given. For the four known payee types it resolves the payee,
     * fails if missing, then writes the stored name into payeename and the stored number back into
     * the payee. Any other type is left untouched.
     */
    private void checkPayee() {
        JSONObject payee = (JSONObject) data.get("payee");
        if (payee == null) {
            return;
        }
        String payeetype = (String) data.get("payeetype");
        // Same four entities as the payeetype enum check.
        if (Arrays.asList("bd_customer", "bd_supplier", "bos_user", "bos_org").contains(payeetype)) {
            Optional<DynamicObject> dyn = super.getDynamicObjectByNumberOrName(payeetype, payee, "id,name,number");
            if (!dyn.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("收款信息不存在！", "PaidBillImport_old_8", "fi-ap-formplugin"));
            }
            data.put("payeename", dyn.get().getString("name"));
            payee.put("number", dyn.get().getString("number"));
        }
    }

    /**
     * 检查汇率
     */
    private void checkExchangeRate(long currId) throws ParseException {
        // When settlement and base currency numbers match, the rate is forced to "1" whatever the
        // row held.
        JSONObject currency = (JSONObject) data.get("currency");
        JSONObject basecurrency = (JSONObject) data.get("basecurrency");
        if (currency.get("number").equals(basecurrency.get("number"))) {
            data.put("exchangerate", "1");
            return;
        }
        // A non-zero rate from the row is kept as entered. Only zero triggers a lookup by currency
        // pair, org and business date.
        BigDecimal exchangeRate = parseBigDecimal(data.get("exchangerate"));
        if (BigDecimal.ZERO.compareTo(exchangeRate) == 0) {

            String strbizdate = (String) data.get("bizdate");
            // The business date must be a yyyy-MM-dd string; a ParseException propagates to the
            // caller's catch.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date bizdate = df.parse(strbizdate);
            exchangeRate = BaseDataHelper.getExchangeRate(currId, baseCurrencyId, orgId, bizdate);
            data.put("exchangerate", exchangeRate);
        }
    }

    /**
     * Requires an actual amount and derives the entry's local, unsettled, locked, unlocked and
     * settled amounts from it. On the last entry it also writes header totals.
     */
    private void checkEntryActAmount(JSONObject entry, int i) {
        BigDecimal e_actamt = parseBigDecimal(entry.get("e_actamt"));
        if (e_actamt == null) {
            throw new KDBizException(ResManager.loadKDString("第“%s”行付款金额不能为空！", "PaidBillImport_old_9", "fi-ap-formplugin", i + 1));
        }
        BigDecimal exchangeRate = parseBigDecimal(data.get("exchangerate"));
        // Local amount is the actual amount times the rate, rounded half-up to base-currency
        // precision. For example, 100.005 at rate 7 with precision 2 gives 700.035, which rounds
        // to 700.04.
        entry.put("e_localamt", e_actamt.multiply(exchangeRate).setScale(this.baseCurrencyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString());
        // A new entry starts fully unsettled and unlocked, with zero locked and zero settled.
        entry.put("e_unsettledamt", entry.get("e_actamt"));
        entry.put("e_lockamt", "0");
        entry.put("e_unlockamt", entry.get("e_actamt"));
        entry.put("e_settledamt", "0");
        // 将付款金额汇总到表头
        if (i == ((JSONArray) data.get("entry")).size() - 1) {
            // Totals are summed only at the last index, when every entry already has e_localamt.
            // Entries of 100 and 50 at rate 7 give actpayamt 150 and localamt 1050.
            BigDecimal actpayamt = BigDecimal.ZERO;
            BigDecimal localamt = BigDecimal.ZERO;
            JSONArray entry1 = (JSONArray) data.get("entry");
            for (int j = 0; j < entry1.size(); j++) {
                JSONObject o = (JSONObject) entry1.get(j);
                BigDecimal _e_actamt = parseBigDecimal(o.get("e_actamt"));
                BigDecimal _e_localamt = parseBigDecimal(o.get("e_localamt"));
                actpayamt = actpayamt.add(_e_actamt);
                localamt = localamt.add(_e_localamt);
            }
            data.put("actpayamt", actpayamt.toPlainString());
            data.put("localamt", localamt.toPlainString());
        }
    }
}
