package com.lc.ibps.bpmn.vo;

/**
 * 同意动作的请求。
 */
public class BpmActionAgreeVo extends BpmActionBaseVo {
}
