package com.lc.ibps.bpmn.api.service;

import java.util.Map;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * 流程的表单：发起表单、实例表单与其数据。
 */
public interface BpmFormService {
	/** The global form of the definition (of the draft's definition when proInstId names one), or null. */
	IFormModel getByDefId(String defId, String proInstId);

	/** The form of the node (its own, else the global form of the instance's definition, else of the parent instance's), or null; it has form opinions when the definition binds opinion fields (ext:formOpinion). */
	IFormModel getByDefId(String defId, String nodeId, IBpmProcInst inst);

	/** Puts the key of the node's form (getByDefId) into the command (variable form_key_). */
	void setFormOptions(ActionCmd cmd, String defId, String nodeId, IBpmProcInst inst);

	/** Puts the global form's key into the command (variable form_key_). */
	void setFormOptions(ActionCmd cmd, String defId);

	/** "formModel": the instance's form, "attributes": the instance's ids. */
	Map<String, Object> instFormInfoByInstId(String instId, String userId);

	/** Adds the instance's business data ("boData") to attributes. */
	void getFormInstData(String defId, String instId, String userId, String formData, Map<String, Object> attributes);

	/** "formOpinion", "formOpinionSetting" (the definition's form-opinion settings, JSON), "opinionList": the completed records with the votes of their countersign batches. */
	Map<String, Object> getFormOpinion(String defId, String instId, String userId);

	/** getFormOpinion's map and "history": the instance's records, pending ones with their qualified executors, by time. */
	Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId);
}
