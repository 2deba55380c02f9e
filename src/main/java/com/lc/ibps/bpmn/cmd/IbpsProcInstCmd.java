package com.lc.ibps.bpmn.cmd;

import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;

/**
 * 发起流程（启动、保存草稿）的命令，由 BpmProcInstService 执行。
 */
public class IbpsProcInstCmd extends ProcInstCmd {
}
