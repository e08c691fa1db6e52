/*
 * Import plugin for payment-application bills. bizCheck strips fields that must not be imported
 * and validates each entry's apply and payable amounts. For override imports it also finds the
 * existing bill by the configured key fields, and where that bill has a source bill it requires
 * each imported payable amount to equal the stored one. Just before saving, save copies settleorg
 * into org on every row and then delegates to the base import.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.impt.BillImportPlugin;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 付款申请单引入插件检查
 */
public class PayApplyImportCheck extends BillImportPlugin {

    public PayApplyImportCheck() {
        super(false);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger importlogger) {
        // Every row's org is overwritten with its settlement org, even when the row gave its own
        // org.
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            data.put("org", data.get("settleorg"));
        }
        return super.save(rowdatas, importlogger);
    }

    /**
     * Returns null when the row passes; every failure is signalled by throwing KDBizException.
     */
    public String bizCheck(JSONObject data) {
        // 移除App不需导入字段
        data.remove("billstatus");
        data.remove("sourcebilltype");
        data.remove("sourcebillid");
        JSONArray entrys = (JSONArray) data.get("entry");
        // Tolerates a row without an entry array.
        for (int i = 0; entrys != null && i < entrys.size(); i++) {
            JSONObject entry = (JSONObject) entrys.get(i);
            entry.remove("lockedamt");
        }
        //取出导入类型进行判断
        String importType = ctx.getOption().get("importtype").toString();
        if ("override".equals(importType)) {//如果为覆盖导入，进行值和原值的判断，根据主键字段的值去查原值
            Object keyFileds = ctx.getOption().get("KeyFields");
            String[] filterKeyFileds = keyFileds.toString().split(",");
            // Key i is written to slot i-1 of an array one shorter than the key list, so the first
            // split part is expected to be empty. For example, ",id,billno" yields filters on id
            // and billno.
            QFilter[] filters = new QFilter[filterKeyFileds.length - 1];
            if (filterKeyFileds != null && filterKeyFileds.length > 0) {
                for (int i = 0; i < filterKeyFileds.length; i++) {
                    if (StringUtils.isNotEmpty(filterKeyFileds[i])) {
                        // A key field that is empty in the row stops the import, since the target
                        // bill cannot be located without it.
                        if (!EmptyUtils.isNotEmpty(data.get(filterKeyFileds[i]))) {
                            throw new KDBizException(ResManager.loadKDString("更新导入数据替换规则字段未在excel中维护！", "payApplyImportCheck_0", "fi-ap-formplugin"));
                        } else {
                            if ("id".equals(filterKeyFileds[i])) {
                                // The id key is parsed as a long and other keys are compared with
                                // their raw value; a non-numeric id throws NumberFormatException.
                                filters[i - 1] = new QFilter(filterKeyFileds[i], "=", Long.parseLong(data.get(filterKeyFileds[i]).toString()));
                            } else {
                                filters[i - 1] = new QFilter(filterKeyFileds[i], "=", data.get(filterKeyFileds[i]));
                            }
                        }
                    }
                }
            }
            // Loads only the source-bill id and the entries' payable amounts, which is all the
            // update check reads.
            DynamicObject tarPayApply = BusinessDataServiceHelper.loadSingle("ap_payapply",
                    "sourcebillid,entry,entry.e_payamount", filters);
            // With no bill found, the row fails before any amount checks run.
            if (tarPayApply == null) {
                throw new KDBizException(ResManager.loadKDString("目标单据不存在或目标单据不唯一！", "payApplyImportCheck_1", "fi-ap-formplugin"));
            }
            // 公共校验
            this.commonImportCheck(data);
            // 更新校验
            this.PayAppImportUpdateCheck(data, tarPayApply);
        } else {
            // 公共校验
            this.commonImportCheck(data);
        }
        return null;
    }

    /**
     * 公共导入检查
     */
    private void commonImportCheck(Map<String, Object> data) {
        // Also removes core-bill fields from each entry. Failures report the entry row 1-based.
        JSONArray entrys = (JSONArray) data.get("entry");
        if (entrys == null) {
            return;
        }
        for (int i = 0; i < entrys.size(); i++) {
            JSONObject entry = (JSONObject) entrys.get(i);
            // 移除App不需导入字段
            entry.remove("e_corebilltype");
            entry.remove("e_corebillno");
            entry.remove("e_corebillentryseq");

            // Empty amounts are read as zero, so an entry without an apply amount fails the zero
            // check below.
            BigDecimal applyAmt = getEntryBigDecimal(entry, "e_applyamount");
            BigDecimal payAmt = getEntryBigDecimal(entry, "e_payamount");

            if (applyAmt == null || payAmt == null) {
                continue;
            }

            if (applyAmt.compareTo(BigDecimal.ZERO) == 0) {
                throw new KDBizException(ResManager.loadKDString("分录第%s行：申请金额不允许为0！", "payApplyImportCheck_2", "fi-ap-formplugin", i + 1));
            }
            // Apply and payable amounts must not have opposite signs. Apply 50 with payable -100
            // gives a product of -5000 and fails.
            if (applyAmt.multiply(payAmt).compareTo(BigDecimal.ZERO) < 0) {
                // 应付金额大于0时，申请金额>0； 应付金额小于0时，申请金额<0
                throw new KDBizException(ResManager.loadKDString("分录第%s行：应付金额、申请金额需方向相同！", "payApplyImportCheck_3", "fi-ap-formplugin", i + 1));
            }
            // A zero payable amount skips the magnitude check.
            if (payAmt.compareTo(BigDecimal.ZERO) != 0) {
                // Payable 100 with apply 120 raises the positive-direction message; payable -100
                // with apply -120 raises the negative one.
                if (applyAmt.abs().compareTo(payAmt.abs()) > 0) {
                    if (payAmt.compareTo(BigDecimal.ZERO) > 0) {
                        throw new KDBizException(ResManager.loadKDString("分录第%s行：申请金额应>0且≤应付金额！", "payApplyImportCheck_4", "fi-ap-formplugin", i + 1));
                    } else {
                        throw new KDBizException(ResManager.loadKDString("分录第%s行：申请金额应<0且≥应付金额！", "payApplyImportCheck_5", "fi-ap-formplugin", i + 1));
                    }
                }
            }
        }
    }


    /**
     * 校验更新导入
     */
    private void PayAppImportUpdateCheck(JSONObject data, DynamicObject payApply) {
        // 源单id
        Long sourceBillid = payApply.getLong("sourcebillid");
        // 原值
        DynamicObjectCollection payColls = payApply.getDynamicObjectCollection("entry");// 用于原值
        // 目标值
        JSONArray entry = (JSONArray) data.get("entry");
        // Runs only when the stored bill has a source bill and the row has entries.
        if (!EmptyUtils.isEmpty(sourceBillid) && entry != null) {
            // 存在源单时,取出原单应付金额与当前应付金额进行比较
            for (int i = 0; i < entry.size(); i++) {
                JSONObject o = (JSONObject) entry.get(i);
                // Only rows that carry the id of a stored entry are matched against it, comparing
                // the ids as strings.
                Object entryId = o.get("id");//引入系统导出，分录id也导出，通过分录id判断原值与目标值
                if (!EmptyUtils.isEmpty(entryId)) {
                    List<DynamicObject> tarColls = payColls.stream().filter(v -> v.getString("id").equals(entryId.toString())).collect(Collectors.toList());
                    if (tarColls.isEmpty()) {
                        continue;
                    }
                    // Compares against the first matching stored entry; an empty imported amount
                    // counts as zero. compareTo ignores scale, so a stored 100 matches an imported
                    // 100.00.
                    BigDecimal payAmt = tarColls.get(0).getBigDecimal("e_payamount");
                    BigDecimal payAmtImpo = getEntryBigDecimal(o, "e_payamount");
                    if (payAmt.compareTo(payAmtImpo) != 0) {
                        throw new KDBizException(ResManager.loadKDString("更新引入存在源单时引入应付金额和源单不等！", "payApplyImportCheck_6", "fi-ap-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * 读取分录金额,空值按0处理
     */
    private BigDecimal getEntryBigDecimal(JSONObject row, String fieldName) {
        // A BigDecimal value is returned as is and anything else is parsed from its string form;
        // non-numeric text throws NumberFormatException.
        Object obj = row.get(fieldName);
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        return new BigDecimal(obj.toString());
    }
}
