package com.lc.ibps.bpmn.utils;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;

/**
 * 命令变量：业务数据的保存选项（键以 _ 结尾，只供本服务读取，不进入引擎）与流程变量的取值。
 */
public class BpmCmdVariableUtil {
	public static final String IS_SAVE_BUSINESS_DATA = "isSaveBusinessData_";
	public static final String SAVE_BUSINESS_DATA_MODE = "saveBusinessDataMode_";
	public static final String BPM_PERMISSION_IGNORE = "bpmPermissionIgnore_";

	/** Whether the business data is to be stored; null means yes. */
	public static void setIsSaveBusinessData(ActionCmd cmd, Boolean isSave) {
		// A null value stores TRUE.
		cmd.addVariable(IS_SAVE_BUSINESS_DATA, isSave == null ? Boolean.TRUE : isSave);
	}

	/** Whether the caller's rights on the task are not to be checked (the permission-ignore header). */
	public static void setBpmPermissionIgnore(ActionCmd cmd, Boolean ignore) {
		// Null or false stores false, so the flag is always present after this call.
		cmd.addVariable(BPM_PERMISSION_IGNORE, Boolean.TRUE.equals(ignore));
	}

	public static boolean isBpmPermissionIgnore(ActionCmd cmd) {
		// A missing variable reads as false.
		return Boolean.TRUE.equals(cmd.getVariable(BPM_PERMISSION_IGNORE));
	}

	/** add (a new row), or update, upd, default (over the stored row). */
	public static void setSaveBusinessDataMode(ActionCmd cmd, String mode) {
		cmd.addVariable(SAVE_BUSINESS_DATA_MODE, mode);
	}

	/** Puts into params each defined variable: the given value converted to its data type, else its default value. */
	public static Map<String, Object> setGlobalVariable(Map<String, ?> vars, List<IBpmVariableDefine> defs, Map<String, Object> params) {
		for (IBpmVariableDefine def : defs) {
			// A null vars map gives every variable its default.
			Object value = vars == null ? null : vars.get(def.getKey());
			if (value == null) {
				value = def.getDefaultVal();
			}
			// The value, given or default, is converted from its string form to the variable's
			// data type.
			value = value == null ? null : BpmVariableDefine.getValue(def.getDataType(), value.toString());
			// A variable with neither a value nor a default is not put, so any entry params
			// already holds for it stays.
			if (value != null) {
				params.put(def.getKey(), value);
			}
		}
		return params;
	}
}
