/*
 * Uses the primary key of table HANDLER_LOCK as a cluster-wide mutex. validate inserts a lock row
 * and treats a duplicate-key failure as "busy", and afterInvoke deletes the rows this instance
 * inserted. The held list carries state between the two calls, so the same object must be used for
 * both, in that order.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

/**
 * 唯一处理校验：以数据库表 HANDLER_LOCK 的主键占用“动作+键”，同一时刻只有一个调用者（集群内任一节点）持有；
 * 调用结束后释放本校验器占用的键。
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {
	private final NamedParameterJdbcTemplate jdbcTemplate;
	private final String action;
	private final String message;
	private final Object[] args;
	/**
	 * Lock keys this instance inserted; afterInvoke deletes only these, so a row held by another
	 * caller is never released here.
	 */
	private final List<String> held = new ArrayList<String>();

	public UniqueHandlerValidation(NamedParameterJdbcTemplate jdbcTemplate, String action, String message, Object[] args) {
		this.jdbcTemplate = jdbcTemplate;
		this.action = action;
		this.message = message;
		this.args = args;
	}

	@Override
	public HandlerValidationErrors validate(String key) {
		HandlerValidationErrors errors = new HandlerValidationErrors();
		// Joins action and key, e.g. action "p:save" (prefix:action from HandlerValidationUtil)
		// and key "42" give row key "p:save:42".
		String lock = action + ":" + key;
		try {
			jdbcTemplate.update("INSERT INTO HANDLER_LOCK (KEY_, CREATE_TIME_) VALUES (:key, :time)",
					new MapSqlParameterSource("key", lock).addValue("time", new Date()));
			// Recorded only after the insert succeeded, so a key that was already taken is not
			// deleted later.
			held.add(lock);
		} catch (DuplicateKeyException e) {
			// Only a duplicate key is turned into an error; other database failures propagate.
			// Without a message the default names the key, otherwise message is formatted with
			// args and not with the key.
			errors.addError(message == null ? "[" + key + "]正在处理中" : MessageFormat.format(message, args));
		}
		return errors;
	}

	@Override
	public void afterInvoke() {
		for (String lock : held) {
			jdbcTemplate.update("DELETE FROM HANDLER_LOCK WHERE KEY_ = :key", new MapSqlParameterSource("key", lock));
		}
		// Emptying the list makes a second afterInvoke issue no deletes.
		held.clear();
	}
}
