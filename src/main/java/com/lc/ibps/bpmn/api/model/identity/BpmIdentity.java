/*
 * Names one executor by id, name and type; the no-argument constructor leaves type as user, so an
 * identity built without a type counts as a single user.
 */
package com.lc.ibps.bpmn.api.model.identity;

import java.io.Serializable;

/**
 * 任务的一个执行人：用户，或用户的集合（组织、角色、岗位、用户组），按 type 区分。
 */
public class BpmIdentity implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TYPE_USER = "user";

	protected String id;
	protected String name;
	/** user, org, role, position, group */
	protected String type = TYPE_USER;

	public BpmIdentity() {
	}

	/**
	 * Sets type as given, even null, replacing the user default.
	 */
	public BpmIdentity(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
