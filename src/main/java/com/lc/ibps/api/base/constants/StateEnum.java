/*
 * Lists the status codes the service returns, each with a default Chinese message. General
 * outcomes use HTTP-like values (200, 300, 401, 500). Process errors use four-digit ranges: 60xx
 * general, 61xx tasks, 62xx business keys, definitions, instances and parameters, 63xx statistics,
 * 64xx forms and 65xx party data. A text containing %s is a format template:
 * String.format(ERROR_BPMN_NO_TASK.getText(), id) puts the task id inside the brackets. Texts
 * without %s are used as they are.
 */
package com.lc.ibps.api.base.constants;

/**
 * 接口返回状态码：code 与 APIResult.state 同型，text 中的 %s 由调用方格式化。
 */
public enum StateEnum {
	SUCCESS(200, "操作成功"),
	WARN(300, "操作警告"),
	/**
	 * ExceptionUtil reports this code when no BaseException is found in a cause chain.
	 */
	ERROR(500, "操作失败"),
	ILLEGAL_ACCOUNT_USER_LOGIN_INFORMATION_IS_LOST(401, "用户登录信息丢失，请重新登录"),
	ERROR_BPMN(6000, "流程操作失败"),
	ERROR_BPMN_TASK(6100, "流程任务操作失败"),
	ERROR_BPMN_NO_TASK(6101, "任务[%s]不存在，可能已被处理"),
	ERROR_BPMN_LOCKED_TASK(6102, "任务已被他人锁定"),
	ERROR_BPMN_SUSPEND_TASK(6103, "任务已被挂起"),
	ERROR_BPMN_PERMISSION_TASK(6104, "没有处理该任务的权限"),
	ERROR_BPMN_HANDLING_TASK(6105, "任务正在处理中，请勿重复提交"),
	ERROR_BPMN_TASK_NO_USER(6106, "任务节点没有执行人"),
	ERROR_BPMN_REJECT_NO_NODE_TO_REJECT(6107, "没有可驳回的节点"),
	ERROR_BPMN_DATA_ID(6200, "业务数据主键不能为空"),
	ERROR_BPMN_DEFINITION_BO_CODE_NOT_EMPTY(6201, "业务对象编码不能为空"),
	ERROR_BPMN_DEFINITION_FORMKEY_NOT_EMPTY(6202, "表单key不能为空"),
	ERROR_BPMN_DEFINITION_EXISTING_INSTANCE(6203, "业务主键[%s]已存在流程实例"),
	ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST(6204, "流程定义ID[%s]不存在"),
	ERROR_BPMN_DEFINITION_KEY_DOES_NOT_EXIST(6205, "流程定义key[%s]不存在"),
	ERROR_BPMN_NOT_EXISTED_KEY(6206, "流程定义[%s]不存在"),
	ERROR_BPMN_FORM_CONFIGURATION(6207, "流程表单配置错误"),
	ERROR_BPMN_INSTANCE_HAS_BEEN_SUSPENDED(6208, "流程[%s]已被挂起"),
	ERROR_BPMN_INST_APPROVED(6209, "流程实例已审批"),
	ERROR_BPMN_INST_ID(6210, "流程实例ID不正确"),
	ERROR_BPMN_INST_ID_HAS_BEEN_EXISTED(6211, "流程实例[%s]已存在且不是草稿"),
	ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES(6212, "不支持配置多个触发流程"),
	ERROR_BPMN_INST_NUll_INST_ID(6213, "流程实例[%s]不存在"),
	ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED(6214, "未配置触发流程"),
	ERROR_BPMN_PARAMS_ERRORS(6215, "参数错误"),
	ERROR_BPMN_STATISTICS(6300, "流程统计失败"),
	ERROR_FORM_BO_NOT_EXIST(6400, "业务对象[%s]不存在"),
	ERROR_FORM_DEAL_COPY_FORM_DATA(6401, "处理复制表单数据失败：%s"),
	ERROR_PARTY_PARAMETER_EMPTY(6500, "参数[%s]不能为空");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
