package com.lc.ibps.bpmn.vo;

/**
 * 驳回动作的请求。
 */
public class BpmActionRejectVo extends BpmActionBaseVo {
}
