/*
 * Has no key field; Privilege.mode holds the same two words in lowercase.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 会签特权：全部特权、直接处理（一人决定会签结果）。
 */
public enum PrivilegeMode {
	ALL, DIRECT
}
