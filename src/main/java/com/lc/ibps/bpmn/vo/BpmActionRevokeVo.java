package com.lc.ibps.bpmn.vo;

/**
 * 撤回动作的请求。
 */
public class BpmActionRevokeVo extends BpmActionBaseVo {
}
