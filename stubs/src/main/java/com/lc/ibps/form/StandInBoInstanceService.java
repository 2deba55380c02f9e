/*
 * Stand-in for the platform's forms/BO service (not available here): business data of the BOs of
 * form-data.json, kept as JSON text in the table BO_INSTANCE (one row per BO code and id, for
 * both save modes "table" and "instance"). Sub-table rows stay inside their parent's data.
 */
package com.lc.ibps.form;

import static com.lc.ibps.standin.StandIn.fail;
import static com.lc.ibps.standin.StandIn.ok;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;

@Service
public class StandInBoInstanceService implements IBoInstanceService {
	private static final List<String> SAVE_MODES = Arrays.asList("table", "instance");

	@Autowired
	private IBoDefService boDefService;
	@Autowired
	private NamedParameterJdbcTemplate jdbcTemplate;

	@Override
	public APIResult<DataObjectModel> getDataObject(String saveMode, String id, String boCode, Integer version) {
		BoDefPo boDef = boDefService.getByCode(boCode).getData();
		if (!SAVE_MODES.contains(saveMode)) {
			return fail(StateEnum.ERROR, "不支持的业务数据保存方式[" + saveMode + "]");
		}
		if (boDef == null) {
			return fail(StateEnum.ERROR_FORM_BO_NOT_EXIST, String.format(StateEnum.ERROR_FORM_BO_NOT_EXIST.getText(), boCode));
		}
		List<String> rows = jdbcTemplate.queryForList("SELECT DATA_ FROM BO_INSTANCE WHERE BO_CODE_ = :boCode AND ID_ = :id",
				new MapSqlParameterSource("boCode", boCode).addValue("id", id), String.class);
		if (rows.isEmpty()) {
			return fail(StateEnum.ERROR, "业务数据[" + boCode + ":" + id + "]不存在");
		}
		return ok(model(boDef, id, rows.get(0)));
	}

	@Override
	public APIResult<DataObjectModel> createDataObject(DataObjectVo vo) {
		BoDefPo boDef = boDefService.getByCode(vo.getBoCode()).getData();
		if (boDef == null) {
			return fail(StateEnum.ERROR_FORM_BO_NOT_EXIST, String.format(StateEnum.ERROR_FORM_BO_NOT_EXIST.getText(), vo.getBoCode()));
		}
		String data = StringUtil.isBlank(vo.getData()) ? "{}" : vo.getData();
		return ok(model(boDef, JacksonUtil.getString(data, boDef.getPk()), data));
	}

	private static DataObjectModel model(BoDefPo boDef, String id, String data) {
		DataObjectModel model = new DataObjectModel();
		model.setBoDef(boDef);
		model.setId(id);
		model.setData(data);
		model.setVersion(boDef.getVersion());
		return model;
	}

	@Override
	public APIResult<String> mergeDataObject(DataObjectModel dataObject) {
		BoDefPo boDef = dataObject.getBoDef();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (String json : new String[] { dataObject.getData(), dataObject.getNewData() }) {
			if (StringUtil.isNotBlank(json)) {
				data.putAll(JacksonUtil.toMap(json));
			}
		}
		String id = StringUtil.isNotBlank(dataObject.getId()) ? dataObject.getId() : MapUtil.getString(data, boDef.getPk());
		id = StringUtil.isBlank(id) ? UniqueIdUtil.getId() : id;
		fillKeys(boDef, data, id);
		dataObject.setId(id);
		dataObject.setData(JacksonUtil.toJsonString(data));
		dataObject.setNewData(null);
		return ok(id);
	}

	@Override
	public APIResult<String> saveDataObject(DataObjectModel dataObject) {
		String id = mergeDataObject(dataObject).getData();
		MapSqlParameterSource params = new MapSqlParameterSource("boCode", dataObject.getBoDef().getCode()).addValue("id", id)
				.addValue("data", dataObject.getData());
		if (jdbcTemplate.update("UPDATE BO_INSTANCE SET DATA_ = :data WHERE BO_CODE_ = :boCode AND ID_ = :id", params) == 0) {
			jdbcTemplate.update("INSERT INTO BO_INSTANCE (BO_CODE_, ID_, DATA_) VALUES (:boCode, :id, :data)", params);
		}
		return ok(id);
	}

	@Override
	public APIResult<Void> removeDataObject(String boCode, String id) {
		jdbcTemplate.update("DELETE FROM BO_INSTANCE WHERE BO_CODE_ = :boCode AND ID_ = :id",
				new MapSqlParameterSource("boCode", boCode).addValue("id", id));
		return ok(null);
	}

	/** Sets the row's pk, and in each sub-table row the fk to it and a pk when blank. */
	@SuppressWarnings("unchecked")
	private static void fillKeys(BoDefPo boDef, Map<String, Object> row, String id) {
		row.put(boDef.getPk(), id);
		for (BoDefPo sub : boDef.getSubBoDefs()) {
			Object rows = row.get(sub.getCode());
			if (rows instanceof List) {
				for (Object subRow : (List<Object>) rows) {
					Map<String, Object> map = (Map<String, Object>) subRow;
					map.put(sub.getFk(), id);
					String subId = MapUtil.getString(map, sub.getPk());
					fillKeys(sub, map, StringUtil.isBlank(subId) ? UniqueIdUtil.getId() : subId);
				}
			}
		}
	}
}
