package com.lc.ibps.bpmn.vo;

/**
 * 批量反对动作的请求。
 */
public class BpmActionOpposeBatchVo extends BpmActionBaseVo {
}
