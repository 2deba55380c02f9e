/*
 * Keeps stored definitions and the engine in step. save validates and stores a definition row,
 * derives from its designer XML the BO binding and the engine's BPMN XML with ext settings
 * stripped, then writes the XML row, rebuilds trigger flows and drops the cached model. deploy
 * sends that BPMN XML to Activiti and records the engine's ids. copy and importBpm go through save
 * and deploy, and removeByDefIds undoes all of these. Each version of a key is its own row, and
 * deploy and removal pick the main one through setMain.
 */
package com.lc.ibps.bpmn.domain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.Process;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Element;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.activiti.cache.ActDefCache;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.core.define.BpmDefineReader;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.repository.BpmGuideRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.service.impl.SignServiceImpl;
import com.lc.ibps.common.api.ITypeService;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.XmlUtil;

/**
 * 流程定义：保存（由设计器 XML 导出部署用的 BPMN XML 与业务对象绑定）、发布（已发布的定义再发布成为新的主版本）、
 * 复制、删除、分类、导入。
 */
@Service
@Transactional
public class BpmDefine extends AbstractDomain<BpmDefinePo> {
	@Autowired
	private BpmDefineRepository bpmDefineRepository;
	@Autowired
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	@Autowired
	private BpmGuideRepository bpmGuideRepository;
	@Autowired
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private ITypeService typeService;

	/** Creates a draft (a new key) or updates the definition in place; a blank defXml on update keeps the stored one. */
	@Override
	public void save(BpmDefinePo po) {
		// An id that matches no stored definition is treated as new, and that id is then dropped.
		BpmDefinePo old = StringUtil.isBlank(po.getDefId()) ? null : bpmDefineRepository.getByDefId(po.getDefId(), true);
		if (old == null) {
			if (StringUtil.isBlank(po.getDefKey()) || StringUtil.isBlank(po.getName())) {
				throw new BaseException(StateEnum.ERROR_BPMN_PARAMS_ERRORS.getCode(), "流程定义的key和名称不能为空");
			}
			// A new definition's key must not already exist in any version; an update keeps the
			// stored key.
			if (bpmDefineRepository.isDefKeyExists(null, po.getDefKey())) {
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义key[" + po.getDefKey() + "]已存在");
			}
			po.setDefId(null);
			// A new definition starts as a main draft at version 1 with no engine ids.
			po.setState("draft", null, null, 1, "Y");
			// A creator already on po is kept, which lets copy and importBpm record their own
			// user.
			po.setCreated(StringUtil.isBlank(po.getCreateBy()) ? ContextUtil.getCurrentUserId() : po.getCreateBy(), new Date());
			if (StringUtil.isBlank(po.getTestStatus())) {
				po.setTestStatus("test");
			}
		} else {
			// Key, state, engine ids, version, main flag and creation data come from the stored
			// row, so save cannot change them.
			po.setDefKey(old.getDefKey());
			po.setState(old.getStatus(), old.getBpmnDefId(), old.getBpmnDeployId(), old.getVersion(), old.getIsMain());
			po.setCreated(old.getCreateBy(), old.getCreateTime());
			// Example: an update that carries only a new name keeps the stored designer XML and
			// regenerates the BPMN XML from it.
			if (StringUtil.isBlank(po.getDefXml())) {
				po.setDefXml(old.getDefXml());
			}
			if (StringUtil.isBlank(po.getTestStatus())) {
				po.setTestStatus(old.getTestStatus());
			}
		}
		if (StringUtil.isBlank(po.getDefXml())) {
			throw new BaseException(StateEnum.ERROR_BPMN_PARAMS_ERRORS.getCode(), "流程定义XML不能为空");
		}
		// Parsing here refuses bad XML before anything is written.
		applyXml(po);
		po.setUpdated(ContextUtil.getCurrentUserId(), new Date());
		if (old == null) {
			create(po);
		} else {
			update(po);
		}
		// saveXml keys its rows by po's defId, so it runs after create or update.
		saveXml(po);
	}

	/** Sets the BO binding and the BPMN XML that the definition's designer XML gives. */
	private static void applyXml(BpmDefinePo po) {
		// The model is a fresh parse, so changes made to it never reach po's defXml; only bpmnXml
		// takes the converted result.
		BpmnModel model = BpmDefineReader.toBpmnModel(po.getDefXml());
		Process process = model.getMainProcess();
		// When there is no ext:bo, the binding gets a null key and version.
		ProcBoDefine bo = BpmDefineReader.setting(process, "bo", ProcBoDefine.class);
		po.setBo(bo == null ? null : bo.getKey(), bo == null ? null : bo.getVersion());
		// The engine's process id is forced to the definition key, whatever id the designer wrote.
		process.setId(po.getDefKey());
		process.setName(po.getName());
		process.setExecutable(true);
		strip(process);
		// This also covers elements nested in subprocesses. toEngine gets each element before
		// strip removes its ext settings.
		for (FlowElement el : process.findFlowElementsOfType(FlowElement.class, true)) {
			SignServiceImpl.toEngine(el);
			strip(el);
		}
		po.setBpmnXml(new String(new BpmnXMLConverter().convertToXML(model), StandardCharsets.UTF_8));
	}

	/** Removes this service's settings: the engine does not read them. */
	private static void strip(BaseElement el) {
		// Each name's list loses its EXT_NS elements, and a name left empty is removed from the
		// map. Example: an element with ext:form plus one other-namespace entry keeps only that
		// other entry.
		el.getExtensionElements().values().removeIf(list -> {
			list.removeIf(e -> BpmDefineReader.EXT_NS.equals(e.getNamespace()));
			return list.isEmpty();
		});
	}

	private void saveXml(BpmDefinePo po) {
		BpmDefineXmlPo xml = new BpmDefineXmlPo(po.getDefId(), po.getDefXml(), po.getBpmnXml());
		// The XML row is created or updated depending on whether a row with this id already
		// exists.
		if (bpmDefineXmlRepository.get(po.getDefId()) == null) {
			bpmDefineXmlRepository.create(xml);
		} else {
			bpmDefineXmlRepository.update(xml);
		}
		// Trigger flows are rebuilt from the designer XML.
		bpmTrigerFlowRepository.replace(po.getDefId(), po.getDefXml());
		// Drops BpmDefineReader's cached model so the next read rebuilds it from the new XML.
		ActDefCache.clear(po.getDefId());
	}

	/** Deploys to the engine; a definition deployed before is deployed as a new version (a new definition id) that becomes main. */
	public void deploy(BpmDefinePo po) {
		if (po == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_PARAMS_ERRORS.getCode(), StateEnum.ERROR_BPMN_PARAMS_ERRORS.getText());
		}
		// An already deployed definition is copied to a new row with a new id and a creation time
		// of now, leaving the deployed row as it was. Example: deploying A (engine version 2)
		// creates B, which gets engine version 3 and becomes main.
		if (StringUtil.isNotBlank(po.getBpmnDefId())) {
			po = (BpmDefinePo) BeanUtils.copy(po);
			po.setDefId(null);
			po.setCreated(ContextUtil.getCurrentUserId(), new Date());
			create(po);
		}
		// The BPMN XML is regenerated so the deployment matches the current designer XML.
		applyXml(po);
		// The resource name ends in .bpmn20.xml, a suffix that Activiti's deployer parses as BPMN.
		Deployment deployment = repositoryService.createDeployment().name(po.getName())
				.addString(po.getDefKey() + ".bpmn20.xml", po.getBpmnXml()).deploy();
		// singleResult expects exactly one process definition in this deployment.
		ProcessDefinition def = repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
		po.setState("deploy", def.getId(), deployment.getId(), def.getVersion(), "Y");
		po.setUpdated(ContextUtil.getCurrentUserId(), new Date());
		update(po);
		saveXml(po);
		bpmDefineRepository.setMain(po.getDefKey(), po.getDefId());
	}

	/** A draft copy under a new key and name, created by creatorId; typeId and desc, when given, replace the source's. */
	public void copy(String oldDefId, String newDefKey, String newDefName, String creatorId, String typeId, String desc) {
		BpmDefinePo po = bpmDefineRepository.getByDefId(oldDefId, true);
		if (po == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getCode(),
					String.format(StateEnum.ERROR_BPMN_DEFINITION_ID_DOES_NOT_EXIST.getText(), oldDefId), oldDefId);
		}
		// Clearing the id makes save treat the copy as new. Its key must be unused, and it becomes
		// a version 1 main draft whatever the source's state was.
		po.setDefId(null);
		po.setDefKey(newDefKey);
		po.setName(newDefName);
		// A null time lets save stamp the current time.
		po.setCreated(creatorId, null);
		po.setCategory(typeId == null ? po.getTypeId() : typeId, desc);
		// Cleared so that save defaults the copy's test status to test.
		po.setTestStatus(null);
		save(po);
	}

	/** Deletes the definitions with their XML, guide and engine deployment; when a main version goes, the newest remaining one becomes main. */
	public void removeByDefIds(String... defIds) {
		for (String defId : defIds) {
			// Ids with no stored row are skipped.
			BpmDefinePo po = bpmDefineRepository.get(defId);
			if (po == null) {
				continue;
			}
			delete(defId);
			bpmDefineXmlRepository.remove(defId);
			bpmGuideRepository.removeByDefId(defId);
			bpmTrigerFlowRepository.replace(defId, null);
			ActDefCache.clear(defId);
			if (StringUtil.isNotBlank(po.getBpmnDeployId())) {
				// With cascade set, Activiti also deletes the deployment's process instances and
				// their history.
				repositoryService.deleteDeployment(po.getBpmnDeployId(), true);
			}
			// Read after the delete, so the list no longer holds this row.
			List<BpmDefinePo> rest = bpmDefineRepository.findByDefKey(po.getDefKey());
			if (rest.isEmpty()) {
				// Favorites are removed only when no version of the key remains.
				bpmDefineRepository.removeFavorites(po.getDefKey());
			} else if ("Y".equals(po.getIsMain())) {
				bpmDefineRepository.setMain(po.getDefKey(), rest.get(0).getDefId());
			}
		}
	}

	/** Sets the category of the definitions, all their versions; an unknown category is refused. */
	public void updateDefineTypeAll(String typeId, List<String> defIds) {
		if (typeService.get(typeId).getData() == null) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程分类[" + typeId + "]不存在");
		}
		bpmDefineRepository.updateType(typeId, defIds);
	}

	public void importBpm(String dirPath, String userId) {
		importBpm(dirPath, userId, false, null);
	}

	/**
	 * Reads the definition files (as export writes them) under the folder. A key that exists is updated in its main
	 * version, or with isClear first deleted with all its versions; typeId, when given, becomes the category. A
	 * definition exported as deployed is deployed.
	 */
	public void importBpm(String dirPath, String userId, Boolean isClear, String typeId) {
		// Searches the folder and all its subfolders for files ending in .xml.
		List<File> files = FileUtil.loopFiles(dirPath, f -> f.getName().endsWith(".xml"));
		if (files.isEmpty()) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "导入文件中没有流程定义");
		}
		for (File file : files) {
			Element root = XmlUtil.readXML(file).getDocumentElement();
			Element defXml = XmlUtil.getElement(root, "defXml");
			// Each file must have a bpmDefine root with a defXml child; any other file stops the
			// import.
			if (!"bpmDefine".equals(root.getTagName()) || defXml == null) {
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "文件[" + file.getName() + "]不是流程定义");
			}
			Map<String, String> values = new HashMap<String, String>();
			// Only the export fields are read from the root's attributes; all other attributes are
			// ignored.
			for (String field : BpmDefineRepository.EXPORT_FIELDS) {
				if (root.hasAttribute(field)) {
					values.put(field, root.getAttribute(field));
				}
			}
			BpmDefinePo po = JacksonUtil.getMapper().convertValue(values, BpmDefinePo.class);
			po.setDefXml(defXml.getTextContent());
			// The null time lets save stamp it. A new row records the importing user as creator,
			// while an update keeps the stored creator.
			po.setCreated(userId, null);
			if (StringUtil.isNotBlank(typeId)) {
				po.setCategory(typeId, po.getDesc());
			}
			List<BpmDefinePo> existing = bpmDefineRepository.findByDefKey(po.getDefKey());
			// With isClear, every version of the key is removed after cannotDelete's check, and
			// the file is saved as a new definition. Without isClear, the file updates the main
			// version in place.
			if (!existing.isEmpty() && Boolean.TRUE.equals(isClear)) {
				String[] ids = existing.stream().map(BpmDefinePo::getDefId).toArray(String[]::new);
				bpmDefineRepository.cannotDelete(null, userId, true, ids);
				removeByDefIds(ids);
			} else if (!existing.isEmpty()) {
				po.setDefId(bpmDefineRepository.getByDefKey(po.getDefKey()).getDefId());
			}
			// Read before save, because save replaces po's status with the stored state on update
			// or with draft on create.
			String status = po.getStatus();
			save(po);
			if ("deploy".equals(status) || "suspend".equals(status)) {
				// Deployed from a freshly read row. When the updated main version was already
				// deployed, this makes a new version.
				deploy(bpmDefineRepository.getByDefId(po.getDefId(), true));
			}
		}
	}
}
