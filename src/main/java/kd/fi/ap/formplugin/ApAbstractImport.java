/*
 * Gives import plug-ins per-row checks that validate and normalize the current JSON row in place.
 * beforeImportData stores the row in data, and every check reads and rewrites that map, so it must
 * run before any check. checkOrg resolves the org, loads its AP init record and fills orgId, the
 * base-currency fields and a basecurrency entry in the row for later checks. A failing check
 * throws KDBizException with a localized message naming the field's caption rather than returning
 * a flag.
 */
package kd.fi.ap.formplugin;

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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractImportPlugIn;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应付导入插件基类：按行校验并补全导入数据
 */
public abstract class ApAbstractImport extends AbstractImportPlugIn {

    /**
     * This pattern is used by checkDate whenever the caller passes no pattern.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 当前导入行
     */
    protected Map<String, Object> data;

    /**
     * The org id is set only by checkOrg and is overwritten for each row that calls it.
     */
    protected long orgId;

    /**
     * Taken from the org's AP init record, so it is only meaningful after checkOrg has run for the
     * current row.
     */
    protected long baseCurrencyId;

    /**
     * Read from bd_currency amtprecision; for the seeded CNY this is 2.
     */
    protected int baseCurrencyPrecision;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> settings, List<ImportLogger.ImportLog> errors) {
        // Keeps a reference to the caller's row, so the checks' rewrites land in the map that is
        // imported. settings and errors are not used here, and the row is always accepted.
        this.data = data;
        return true;
    }

    /**
     * 检查组织，并取该组织应付初始化的本位币
     */
    protected void checkOrg() {
        String caption = ResManager.loadKDString("组织", "ApAbstractImport_0", "fi-ap-formplugin");
        // A required F7 check with no default. A bare string such as "1001" becomes
        // {"number":"1001"}, and a missing value throws "组织不能为空。".
        checkF7("org", caption, true, null);
        // checkF7 has already thrown or wrapped the value, so the org entry here is a JSONObject
        // with a number or name.
        Optional<DynamicObject> org = getDynamicObjectByNumberOrName("bos_org", (JSONObject) data.get("org"), "id");
        if (!org.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("%s信息不存在。", "ApAbstractImport_1", "fi-ap-formplugin", caption));
        }
        orgId = org.get().getLong("id");
        // The lookup filters ap_init by org id and loads only standardcurrency.
        DynamicObject init = BusinessDataServiceHelper.loadSingle("ap_init", "standardcurrency",
                new QFilter[] {new QFilter("org", "=", orgId)});
        if (init == null) {
            throw new KDBizException(ResManager.loadKDString("该组织未进行应付初始化。", "ApAbstractImport_2", "fi-ap-formplugin"));
        }
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(init.getDynamicObject("standardcurrency").getPkValue(),
                "bd_currency", "id,number,amtprecision");
        baseCurrencyId = currency.getLong("id");
        // amtprecision is read as a long and narrowed to int.
        baseCurrencyPrecision = (int) currency.getLong("amtprecision");
        // Adds the base currency in the same {"number": ...} form that checkF7 gives other F7
        // fields.
        JSONObject baseCurrency = new JSONObject();
        baseCurrency.put("number", currency.getString("number"));
        data.put("basecurrency", baseCurrency);
    }

    protected void checkNull(String key, String caption) {
        // Throws the shared "%s不能为空。" message for the given caption.
        if (ObjectUtils.isEmpty(data.get(key))) {
            throw emptyError(caption);
        }
    }

    private static KDBizException emptyError(String caption) {
        return new KDBizException(ResManager.loadKDString("%s不能为空。", "ApAbstractImport_3", "fi-ap-formplugin", caption));
    }

    /**
     * 检查日期
     *
     * @param pattern 日期格式，为空时取 yyyy-MM-dd
     * @param minDate 最早日期，为空时不限
     * @param maxDate 最晚日期，为空时不限
     */
    protected void checkDate(String key, String caption, boolean required, String pattern, Date minDate, Date maxDate) {
        Object value = data.get(key);
        if (ObjectUtils.isEmpty(value)) {
            // A required, empty value goes through checkNull, which throws the "不能为空" message. An
            // optional, empty value passes with no further checks.
            if (required) {
                checkNull(key, caption);
            }
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern == null ? DEFAULT_DATE_FORMAT : pattern);
        // Strict parsing rejects out-of-range parts, so "2026-02-30" fails instead of rolling over
        // to March.
        format.setLenient(false);
        Date date;
        try {
            date = format.parse(value.toString());
        } catch (ParseException e) {
            date = null;
        }
        // The round trip refuses text that parses but is not in the exact pattern. For example,
        // "2026-3-5" parses yet formats back as "2026-03-05", and "2026-03-05x" parses only its
        // prefix.
        if (date == null || !format.format(date).equals(value.toString())) {
            throw new KDBizException(ResManager.loadKDString("%1$s“%2$s”不是%3$s格式的日期。", "ApAbstractImport_4", "fi-ap-formplugin",
                    caption, value, format.toPattern()));
        }
        // Both bounds are inclusive, because before and after are strict: a date equal to minDate
        // or maxDate passes. The messages print the bound in the same pattern.
        if (minDate != null && date.before(minDate)) {
            throw new KDBizException(ResManager.loadKDString("%1$s不能早于%2$s。", "ApAbstractImport_5", "fi-ap-formplugin",
                    caption, format.format(minDate)));
        }
        if (maxDate != null && date.after(maxDate)) {
            throw new KDBizException(ResManager.loadKDString("%1$s不能晚于%2$s。", "ApAbstractImport_6", "fi-ap-formplugin",
                    caption, format.format(maxDate)));
        }
    }

    protected void checkEnum(String key, String caption, boolean required, String[] values, String defaultValue) {
        checkEnumValue(data, key, caption, required, values, defaultValue);
    }

    protected void checkEntryEnum(String key, String caption, JSONObject entry, int i, boolean required, String[] values,
            String defaultValue) {
        // Prefixes the caption with a one-based row number, so entry index 0 reads "第1行".
        checkEnumValue(entry, key, ResManager.loadKDString("第%1$s行%2$s", "ApAbstractImport_7", "fi-ap-formplugin", i + 1, caption),
                required, values, defaultValue);
    }

    /**
     * 未填写时取默认值；填写时须为可选值之一
     */
    private void checkEnumValue(Map<String, Object> row, String key, String caption, boolean required, String[] values,
            String defaultValue) {
        Object value = row.get(key);
        if (ObjectUtils.isEmpty(value)) {
            // A default fills an empty value even when the field is required. The default is
            // written into the row and is not checked against values.
            if (defaultValue != null) {
                row.put(key, defaultValue);
            } else if (required) {
                throw emptyError(caption);
            }
            return;
        }
        // Matching uses the value's toString and is exact. For example, a numeric 1 matches "1",
        // but " 1" does not.
        if (!Arrays.asList(values).contains(value.toString())) {
            throw new KDBizException(ResManager.loadKDString("%1$s“%2$s”不是可选值%3$s之一。", "ApAbstractImport_8", "fi-ap-formplugin",
                    caption, value, Arrays.toString(values)));
        }
    }

    /**
     * 基础资料字段统一为 {"number": ...} 或 {"name": ...}；未填写时取默认编码
     */
    protected void checkF7(String key, String caption, boolean required, String defaultNumber) {
        Object value = data.get(key);
        // A non-blank string is taken as a number. A blank string is neither a non-blank string
        // nor a JSONObject, so it is treated as missing below.
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            JSONObject f7 = new JSONObject();
            f7.put("number", value);
            data.put(key, f7);
            return;
        }
        JSONObject f7 = value instanceof JSONObject ? (JSONObject) value : null;
        // && binds tighter than ||, so the value counts as missing when it is not a JSONObject or
        // when it has neither a number nor a name.
        if (f7 == null || ObjectUtils.isEmpty(f7.get("number")) && ObjectUtils.isEmpty(f7.get("name"))) {
            if (defaultNumber != null) {
                f7 = new JSONObject();
                f7.put("number", defaultNumber);
                data.put(key, f7);
            } else if (required) {
                throw emptyError(caption);
            }
        }
    }

    /**
     * 按编码查找基础资料，未填编码时按名称
     */
    protected Optional<DynamicObject> getDynamicObjectByNumberOrName(String entity, JSONObject f7, String selectors) {
        // A number is preferred, and the name is used only when the number is empty; f7 itself
        // must be non-null.
        String field = ObjectUtils.isEmpty(f7.get("number")) ? "name" : "number";
        return Optional.ofNullable(BusinessDataServiceHelper.loadSingle(entity, selectors,
                new QFilter[] {new QFilter(field, "=", f7.get(field))}));
    }

    /**
     * 空值或空白返回 null
     */
    protected BigDecimal parseBigDecimal(Object value) {
        // Text is trimmed first, so " 100.005 " gives 100.005 with scale 3. Text that is not a
        // number makes the BigDecimal constructor throw NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(value.toString().trim());
    }
}
