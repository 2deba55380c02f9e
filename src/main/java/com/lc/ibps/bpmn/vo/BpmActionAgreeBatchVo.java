package com.lc.ibps.bpmn.vo;

/**
 * 批量同意动作的请求。
 */
public class BpmActionAgreeBatchVo extends BpmActionBaseVo {
}
