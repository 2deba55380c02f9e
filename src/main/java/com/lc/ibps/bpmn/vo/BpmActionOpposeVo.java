package com.lc.ibps.bpmn.vo;

/**
 * 反对动作的请求。
 */
public class BpmActionOpposeVo extends BpmActionBaseVo {
}
