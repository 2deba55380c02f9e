/*
 * Adds a vote rule and a privilege list to a user node; both start non-null, and the privilege
 * list has no setter, so it stays non-null.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 会签节点（并行多实例用户任务）：每个投票人一个实例；规则取自 ext:sign，特权取自 ext:privilege。
 */
public class SignNodeDefine extends BaseBpmNodeDefine {
	private static final long serialVersionUID = 1L;

	protected Rule signRule = new Rule();
	protected List<Privilege> privilegeList = new ArrayList<Privilege>();

	public Rule getSignRule() {
		return signRule;
	}

	public void setSignRule(Rule signRule) {
		// Null becomes a fresh default Rule, so callers of getSignRule can skip null checks.
		this.signRule = signRule == null ? new Rule() : signRule;
	}

	public List<Privilege> getPrivilegeList() {
		return privilegeList;
	}

	/**
	 * 会签规则：decideType（agree：同意票达到 voteAmount 即通过，否则不通过；oppose：反对票达到即不通过）、voteType（percent
	 * 百分比，amount 票数）、followMode（direct：结果已定即结束；complete：等全部投完）、onFail（reject：不通过时驳回到上一步）。
	 */
	public static class Rule implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * With these defaults the sign passes only when every voter agrees, and direct mode ends
		 * it as soon as that becomes impossible: among four voters, one opposing vote already
		 * settles failure. onFail stays null unless it is set.
		 */
		protected String decideType = "agree";
		protected String voteType = "percent";
		protected int voteAmount = 100;
		protected String followMode = "direct";
		protected String onFail;

		public String getDecideType() {
			return decideType;
		}

		public String getVoteType() {
			return voteType;
		}

		public int getVoteAmount() {
			return voteAmount;
		}

		public String getFollowMode() {
			return followMode;
		}

		public String getOnFail() {
			return onFail;
		}
	}

	/** 会签特权：mode（all、direct）授予 rights 中的用户或其组织、角色、岗位、用户组（id，逗号分隔）。 */
	public static class Privilege implements Serializable {
		private static final long serialVersionUID = 1L;

		protected String mode;
		protected String rights;

		public String getMode() {
			return mode;
		}

		public String getRights() {
			return rights;
		}
	}
}
