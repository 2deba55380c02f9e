/*
 * Holds one node's settings and graph links; init fills its identity and place in the graph, while
 * the lists start empty and are filled through their getters. Jackson skips the neighbour lists,
 * parent and owning process, which keeps JSON output from walking the cycles they form. equals and
 * hashCode use only the node id, so nodes with equal ids from different processes compare equal.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;

/**
 * 节点模型；相邻节点、父节点与所在流程是图的引用，不写入 JSON。同一流程内以节点 id 判等。
 */
public class BaseBpmNodeDefine implements IBpmNodeDefine {
	private static final long serialVersionUID = 1L;

	protected String nodeId;
	protected String name;
	protected NodeType type;
	protected IExtForm form;
	protected List<IBpmVariableDefine> variableList = new ArrayList<IBpmVariableDefine>();
	protected List<NodeUser> userList = new ArrayList<NodeUser>();
	protected NodeReminder reminder;
	/**
	 * Starts as default attributes, so getLocalProperties is non-null unless setLocalProperties is
	 * given null.
	 */
	protected NodeAttributes localProperties = new NodeAttributes();
	protected List<Button> buttonList = new ArrayList<Button>();
	@JsonIgnore
	protected List<IBpmNodeDefine> outgoingNodeList = new ArrayList<IBpmNodeDefine>();
	@JsonIgnore
	protected List<IBpmNodeDefine> incomeNodeList = new ArrayList<IBpmNodeDefine>();
	@JsonIgnore
	protected IBpmNodeDefine parentBpmNodeDefine;
	@JsonIgnore
	protected IBpmProcDefine<?> bpmProcDefine;

	/**
	 * Returns this so that construction can be chained; it leaves form, lists, reminder and
	 * attributes untouched, and a null parent marks a top-level node.
	 */
	public BaseBpmNodeDefine init(String nodeId, String name, NodeType type, IBpmProcDefine<?> procDefine, IBpmNodeDefine parent) {
		this.nodeId = nodeId;
		this.name = name;
		this.type = type;
		this.bpmProcDefine = procDefine;
		this.parentBpmNodeDefine = parent;
		return this;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public NodeType getType() {
		return type;
	}

	/**
	 * Returns the stored list itself, so edges are added by changing it; the incoming list is
	 * separate and is not updated along with it.
	 */
	@Override
	public List<IBpmNodeDefine> getOutgoingNodeList() {
		return outgoingNodeList;
	}

	@Override
	public List<IBpmNodeDefine> getIncomeNodeList() {
		return incomeNodeList;
	}

	@Override
	public IBpmNodeDefine getParentBpmNodeDefine() {
		return parentBpmNodeDefine;
	}

	@Override
	public IBpmProcDefine<?> getBpmProcDefine() {
		return bpmProcDefine;
	}

	@Override
	public IExtForm getForm() {
		return form;
	}

	public void setForm(IExtForm form) {
		this.form = form;
	}

	public List<IBpmVariableDefine> getVariableList() {
		return variableList;
	}

	/** The node's user settings (ext:user). */
	public List<NodeUser> getUserList() {
		return userList;
	}

	/** The node's reminder settings (ext:reminder), or null. */
	public NodeReminder getReminder() {
		return reminder;
	}

	public void setReminder(NodeReminder reminder) {
		this.reminder = reminder;
	}

	@Override
	public NodeAttributes getLocalProperties() {
		return localProperties;
	}

	public void setLocalProperties(NodeAttributes localProperties) {
		this.localProperties = localProperties;
	}

	/** The node's buttons (ext:button); empty means the defaults of its type. */
	public List<Button> getButtonList() {
		return buttonList;
	}

	@Override
	public boolean equals(Object o) {
		// A null id never matches anything, not even the same object, and any IBpmNodeDefine class
		// compares equal once the ids match; hashCode hashes the same id, giving 0 for null.
		return o instanceof IBpmNodeDefine && nodeId != null && nodeId.equals(((IBpmNodeDefine) o).getNodeId());
	}

	@Override
	public int hashCode() {
		return nodeId == null ? 0 : nodeId.hashCode();
	}
}
