/*
 * Stand-in for the platform's forms/BO service (not available here): BO definitions, forms and
 * their field rights, answered from form-data.json. Every field of a form is editable.
 */
package com.lc.ibps.form;

import static com.lc.ibps.standin.StandIn.fail;
import static com.lc.ibps.standin.StandIn.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;
import com.lc.ibps.standin.StandIn;

@Service
public class StandInFormService implements IFormDefService, IBoDefService, IFormRightsMgrService {
	private final List<BoDefPo> boDefs;
	private final List<FormBoPo> forms;

	public StandInFormService() {
		Map<String, Object> data = StandIn.read("/form-data.json", new TypeReference<Map<String, Object>>() {});
		boDefs = JacksonUtil.getMapper().convertValue(data.get("boDefs"), new TypeReference<List<BoDefPo>>() {});
		forms = JacksonUtil.getMapper().convertValue(data.get("forms"), new TypeReference<List<FormBoPo>>() {});
		for (FormBoPo form : forms) {
			form.setBoId(byCode(form.getBoCode()).getId());
		}
	}

	private BoDefPo byCode(String code) {
		for (BoDefPo boDef : boDefs) {
			if (boDef.getCode().equals(code)) {
				return boDef;
			}
		}
		return null;
	}

	private FormBoPo form(String formKey) {
		for (FormBoPo form : forms) {
			if (form.getFormKey().equals(formKey)) {
				return form;
			}
		}
		return null;
	}

	@Override
	public APIResult<FormBoPo> getFormBoByFormKey(String formKey) {
		FormBoPo form = form(formKey);
		return form == null ? fail(StateEnum.ERROR, "表单[" + formKey + "]不存在") : ok(form);
	}

	@Override
	public APIResult<BoDefPo> get(String boDefId) {
		for (BoDefPo boDef : boDefs) {
			if (boDef.getId().equals(boDefId)) {
				return ok(boDef);
			}
		}
		return fail(StateEnum.ERROR_FORM_BO_NOT_EXIST, String.format(StateEnum.ERROR_FORM_BO_NOT_EXIST.getText(), boDefId));
	}

	@Override
	public APIResult<BoDefPo> getByCode(String code) {
		return ok(byCode(code));
	}

	@Override
	public APIResult<BoDefPo> getByFormKey(String formKey) {
		FormBoPo form = form(formKey);
		return form == null ? fail(StateEnum.ERROR, "表单[" + formKey + "]不存在") : get(form.getBoId());
	}

	@Override
	public APIResult<String> manage(String boDefId) {
		APIResult<BoDefPo> boDef = get(boDefId);
		return boDef.isFailed() ? fail(StateEnum.ERROR_FORM_BO_NOT_EXIST, boDef.getCause()) : ok(JacksonUtil.toJsonString(tree(boDef.getData())));
	}

	private static Map<String, Object> tree(BoDefPo boDef) {
		Map<String, Object> tree = new LinkedHashMap<String, Object>();
		tree.put("code", boDef.getCode());
		tree.put("pk", boDef.getPk());
		tree.put("fk", boDef.getFk());
		List<Map<String, Object>> subs = new ArrayList<Map<String, Object>>();
		for (BoDefPo sub : boDef.getSubBoDefs()) {
			subs.add(tree(sub));
		}
		tree.put("subBoDefs", subs);
		return tree;
	}

	@Override
	public APIResult<String> getPermission2(FormPermissionVo vo) {
		APIResult<BoDefPo> boDef = getByFormKey(vo.getFormKey());
		return boDef.isFailed() ? fail(StateEnum.ERROR, boDef.getCause()) : ok(JacksonUtil.toJsonString(rights(boDef.getData())));
	}

	private static Map<String, Object> rights(BoDefPo boDef) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (BoAttributePo attr : boDef.getAttrs()) {
			fields.put(attr.getCode(), "edit");
		}
		Map<String, Object> tables = new LinkedHashMap<String, Object>();
		for (BoDefPo sub : boDef.getSubBoDefs()) {
			tables.put(sub.getCode(), rights(sub));
		}
		Map<String, Object> rights = new LinkedHashMap<String, Object>();
		rights.put("fields", fields);
		rights.put("tables", tables);
		return rights;
	}
}
