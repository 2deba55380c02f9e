package com.lc.ibps.bpmn.vo;

/**
 * 驳回上一步动作的请求。
 */
public class BpmActionRejectPreviousVo extends BpmActionBaseVo {
}
