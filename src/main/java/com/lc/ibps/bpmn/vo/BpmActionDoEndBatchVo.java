package com.lc.ibps.bpmn.vo;

/**
 * 批量终止流程动作的请求（taskIds）。
 */
public class BpmActionDoEndBatchVo extends BpmActionDoEndVo {
}
