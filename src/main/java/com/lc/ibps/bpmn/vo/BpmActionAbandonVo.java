package com.lc.ibps.bpmn.vo;

/**
 * 弃权动作的请求。
 */
public class BpmActionAbandonVo extends BpmActionBaseVo {
}
