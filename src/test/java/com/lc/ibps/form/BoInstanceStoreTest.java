/*
 * Creates a business data object with one child item, saves it, loads it back, updates only its
 * title by id, and checks that the child row keeps its generated id and parent key.
 */
package com.lc.ibps.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.ApiTest;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.form.api.IBoInstanceService;

/** The business data store the processes rest on: a new row gets its keys, is read back, and is updated by id. */
class BoInstanceStoreTest extends ApiTest {
	@Autowired
	private IBoInstanceService boInstanceService;

	@Test
	@SuppressWarnings("unchecked")
	void saveLoadAndUpdateById() {
		// The data holds a title and an items array with one child row; neither level has an id
		// yet.
		DataObjectModel model = boInstanceService.createDataObject(new DataObjectVo("expense", 1, "{\"title\":\"差旅\",\"items\":[{\"item\":\"车票\"}]}")).getData();
		String id = boInstanceService.saveDataObject(model).getData();
		DataObjectModel loaded = boInstanceService.getDataObject("table", id, "expense", 1).getData();
		Map<String, Object> data = JacksonUtil.toMap(loaded.getData());
		Map<String, Object> item = ((List<Map<String, Object>>) data.get("items")).get(0);
		assertEquals(id, data.get("id"));
		// The child row receives the parent's new id in expenseId and an id of its own.
		assertEquals(id, item.get("expenseId"));
		assertTrue(item.get("id") != null);

		// The new data carries only a title, yet the assertion below expects the saved child item
		// to come back unchanged.
		loaded.setNewData("{\"title\":\"会议\"}");
		// Saving a loaded object updates the existing row and returns the same id instead of
		// creating another row.
		assertEquals(id, boInstanceService.saveDataObject(loaded).getData());
		// Reading in instance mode gives the same data as table mode.
		data = JacksonUtil.toMap(boInstanceService.getDataObject("instance", id, "expense", 1).getData().getData());
		assertEquals("会议", data.get("title"));
		assertEquals(item, ((List<Map<String, Object>>) data.get("items")).get(0));
		// An unknown id gives a failed result rather than an empty object.
		assertTrue(boInstanceService.getDataObject("table", "none", "expense", 1).isFailed());
	}
}
