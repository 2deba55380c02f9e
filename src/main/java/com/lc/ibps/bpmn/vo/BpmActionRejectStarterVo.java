package com.lc.ibps.bpmn.vo;

/**
 * 驳回发起人动作的请求。
 */
public class BpmActionRejectStarterVo extends BpmActionBaseVo {
}
