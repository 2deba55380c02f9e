package com.lc.ibps.bpmn.vo;

/**
 * 保存动作的请求。
 */
public class BpmActionSaveVo extends BpmActionBaseVo {
}
