/*
 * Turns stored definitions into node models that the task and instance services query.
 * getBpmProcDefine loads the definition row and its XML row, builds a DefaultBpmProcDefine once
 * and caches it by definition id, and every node lookup reads through that cached model. Building
 * parses the XML with the engine's converter, makes one node model per supported flow element, and
 * fills each node from its ext elements. It then recurses into embedded subprocesses as child
 * definitions and links nodes along sequence flows. BpmDefine reuses toBpmnModel and setting when
 * saving, and it clears this cache entry after each save so the next read rebuilds the model.
 */
package com.lc.ibps.bpmn.core.define;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.activiti.cache.ActDefCache;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.node.BaseBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.CallActivityNodeDefine;
import com.lc.ibps.bpmn.api.model.node.ExtForm;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeReminder;
import com.lc.ibps.bpmn.api.model.node.NodeUser;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.node.ProcFormOpinion;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SubProcNodeDefine;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.model.define.DefaultBpmProcDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;

/**
 * 由设计器 XML（defXml）构建流程模型：图由引擎的 BPMN 解析器读出，设置取自本服务命名空间 {@link #EXT_NS}
 * 的扩展元素（元素的 XML 属性按名称对应模型字段）。模型按流程定义 id 缓存于 ActDefCache。
 */
@Service
public class BpmDefineReader implements IBpmDefineReader {
	/** The namespace of this service's extension elements in the stored definition XML. */
	public static final String EXT_NS = "urn:bpm-ext:1.0";

	/**
	 * Definition rows (key, name) and their stored XML rows, both looked up by definition id.
	 */
	@Autowired
	private BpmDefineRepository bpmDefineRepository;
	@Autowired
	private BpmDefineXmlRepository bpmDefineXmlRepository;

	/**
	 * A blank id gives null. A cache hit returns the cached model without touching the database.
	 * On a miss, a missing definition row, a missing XML row or blank XML each give null and
	 * nothing is cached, so the next call looks again.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IBpmProcExtendDefine> IBpmProcDefine<T> getBpmProcDefine(String defId) {
		if (StringUtil.isBlank(defId)) {
			return null;
		}
		Object model = ActDefCache.get(defId);
		if (model == null) {
			BpmDefinePo def = bpmDefineRepository.get(defId);
			BpmDefineXmlPo xml = def == null ? null : bpmDefineXmlRepository.get(defId);
			if (xml == null || StringUtil.isBlank(xml.getDefXml())) {
				return null;
			}
			// Only the main process is built. Key and name come from the definition row, not from
			// the process in the XML.
			model = build(def.getDefKey(), def.getName(), toBpmnModel(xml.getDefXml()).getMainProcess());
			// The entry stays until BpmDefine's saveXml or removeByDefIds clears this id.
			ActDefCache.put(defId, model);
		}
		return (IBpmProcDefine<T>) model;
	}

	/**
	 * Nodes nested in subprocesses are searched too, and the first node with the id is returned.
	 * An unknown id or definition gives null.
	 */
	@Override
	public IBpmNodeDefine getNode(String defId, String nodeId) {
		for (IBpmNodeDefine node : findNodeWithSubProcess(defId)) {
			if (node.getNodeId().equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public List<IBpmNodeDefine> findNode(String defId) {
		IBpmProcDefine<?> def = getBpmProcDefine(defId);
		// An unknown definition gives a new empty list. A known one gives the model's own list, so
		// adding to that list changes the cached model.
		return def == null ? new ArrayList<IBpmNodeDefine>() : def.getBpmNodeDefineList();
	}

	/**
	 * Flattens depth-first, with each subprocess node followed at once by its children. Example:
	 * top level [start, sub, end] with sub holding [s1, t1] gives [start, sub, s1, t1, end].
	 */
	@Override
	public List<IBpmNodeDefine> findNodeWithSubProcess(String defId) {
		List<IBpmNodeDefine> all = new ArrayList<IBpmNodeDefine>();
		addAll(all, findNode(defId));
		return all;
	}

	private static void addAll(List<IBpmNodeDefine> all, List<IBpmNodeDefine> nodes) {
		for (IBpmNodeDefine node : nodes) {
			all.add(node);
			if (node instanceof SubProcNodeDefine) {
				addAll(all, ((SubProcNodeDefine) node).getBpmChildProcDefine().getBpmNodeDefineList());
			}
		}
	}

	@Override
	public IBpmNodeDefine getStartEvent(String defId) {
		// Only top-level nodes are searched, so a start event inside a subprocess is not returned
		// here.
		return startEvent(findNode(defId));
	}

	/**
	 * Returns the first START node in list order, or null when there is none.
	 */
	private static IBpmNodeDefine startEvent(List<IBpmNodeDefine> nodes) {
		for (IBpmNodeDefine node : nodes) {
			if (NodeType.START.equals(node.getType())) {
				return node;
			}
		}
		return null;
	}

	@Override
	public List<IBpmNodeDefine> findStartNode(String defId) {
		IBpmNodeDefine start = getStartEvent(defId);
		// Gives the top-level nodes the start event's flows lead to, or an empty list when there
		// is no start event.
		return start == null ? new ArrayList<IBpmNodeDefine>() : start.getOutgoingNodeList();
	}

	@Override
	public List<IBpmNodeDefine> findSubProcessStartNode(String defId, String nodeId) {
		IBpmNodeDefine node = getNode(defId, nodeId);
		// A node that is unknown or is not a subprocess gives an empty list. Otherwise the start
		// event inside the subprocess's child definition is used.
		IBpmNodeDefine start = node instanceof SubProcNodeDefine
				? startEvent(((SubProcNodeDefine) node).getBpmChildProcDefine().getBpmNodeDefineList()) : null;
		return start == null ? new ArrayList<IBpmNodeDefine>() : start.getOutgoingNodeList();
	}

	/**
	 * Returns service and script task nodes, subprocess contents included, in the flattened order
	 * of findNodeWithSubProcess.
	 */
	@Override
	public List<IBpmNodeDefine> findAutomaticNode(String defId) {
		List<IBpmNodeDefine> list = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine node : findNodeWithSubProcess(defId)) {
			if (NodeType.SERVICETASK.equals(node.getType()) || NodeType.SCRIPTTASK.equals(node.getType())) {
				list.add(node);
			}
		}
		return list;
	}

	/** The BPMN model (graph, conditions, diagram bounds) of the definition's stored XML, or null when there is none. */
	public BpmnModel getBpmnModel(String defId) {
		// Parsed fresh on every call and never cached, unlike getBpmProcDefine.
		BpmDefineXmlPo xml = StringUtil.isBlank(defId) ? null : bpmDefineXmlRepository.get(defId);
		return xml == null || StringUtil.isBlank(xml.getDefXml()) ? null : toBpmnModel(xml.getDefXml());
	}

	// ---------------------------------------------------------------- building

	/** Parses BPMN 2.0 XML; a text that is not such XML, or holds no process, is refused. */
	public static BpmnModel toBpmnModel(String xml) {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// With DTD support off, the stream reader does not process document type declarations.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
			BpmnModel model = new BpmnXMLConverter().convertToBpmnModel(reader);
			// A well-formed document without a process leaves the try block and reaches the second
			// error below.
			if (model.getMainProcess() != null) {
				return model;
			}
		} catch (Exception e) {
			// Any parse or conversion failure becomes a BPMN error that carries the parser's
			// message.
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义XML格式错误：" + e.getMessage());
		}
		throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "流程定义XML中没有流程");
	}

	/**
	 * Process-level settings go into the extend definition first. The nodes are added afterwards,
	 * with def as their owning definition.
	 */
	private static DefaultBpmProcDefine build(String key, String name, Process process) {
		BpmProcExtendDefine ext = new BpmProcExtendDefine();
		ext.setGlobalForm(setting(process, "form", ExtForm.class));
		ProcBoDefine bo = setting(process, "bo", ProcBoDefine.class);
		// Without ext:bo the process has no business object: a blank key, and no data saved.
		ext.setBoDefine(bo != null ? bo : JacksonUtil.getMapper().convertValue(Map.of("saveType", "none"), ProcBoDefine.class));
		BpmDefineAttributes attributes = setting(process, "attributes", BpmDefineAttributes.class);
		// Without ext:attributes, the extend definition keeps the attributes it was constructed
		// with.
		if (attributes != null) {
			ext.setExtendAttributes(attributes);
		}
		// Every ext:variable and ext:formOpinion element is kept, in document order.
		ext.getVariableList().addAll(settings(process, "variable", BpmVariableDefine.class));
		ext.getFormOpinionList().addAll(settings(process, "formOpinion", ProcFormOpinion.class));
		DefaultBpmProcDefine def = new DefaultBpmProcDefine(key, name, ext);
		addNodes(def, process.getFlowElements(), null);
		return def;
	}

	/**
	 * Works in two passes. The first makes node models for this level's elements; the second links
	 * them by sequence flows. Linking waits until every node of the level exists, because a flow
	 * can come before its target in element order.
	 */
	private static void addNodes(DefaultBpmProcDefine def, Collection<FlowElement> elements, IBpmNodeDefine parent) {
		// The map holds this level only, so each level, including every subprocess's child level,
		// links its own flows.
		Map<String, BaseBpmNodeDefine> nodes = new HashMap<String, BaseBpmNodeDefine>();
		for (FlowElement el : elements) {
			BaseBpmNodeDefine node = newNode(el);
			if (node == null) {
				// Sequence flows and other unmodelled elements, such as boundary events, make no
				// node.
				continue;
			}
			// The second init gives the node its id, name, owning definition and parent (the
			// subprocess node, or null at the top). It keeps the type that newNode set.
			node.init(el.getId(), el.getName(), node.getType(), def, parent);
			node.setForm(setting(el, "form", ExtForm.class));
			node.getVariableList().addAll(settings(el, "variable", BpmVariableDefine.class));
			node.getUserList().addAll(settings(el, "user", NodeUser.class));
			node.setReminder(setting(el, "reminder", NodeReminder.class));
			node.getButtonList().addAll(settings(el, "button", Button.class));
			NodeAttributes attributes = setting(el, "attributes", NodeAttributes.class);
			if (attributes != null) {
				node.setLocalProperties(attributes);
			}
			// Countersign nodes also read their rule from ext:sign and their privileges from each
			// ext:privilege.
			if (node instanceof SignNodeDefine) {
				((SignNodeDefine) node).setSignRule(setting(el, "sign", SignNodeDefine.Rule.class));
				((SignNodeDefine) node).getPrivilegeList().addAll(settings(el, "privilege", SignNodeDefine.Privilege.class));
			}
			def.getBpmNodeDefineList().add(node);
			nodes.put(el.getId(), node);
			if (node instanceof SubProcNodeDefine) {
				// The subprocess's nodes go into a child definition that shares the parent's key,
				// takes the element's name and has no extend definition. They are not added to
				// def's own list.
				DefaultBpmProcDefine child = new DefaultBpmProcDefine(def.getProcDefineKey(), el.getName(), null);
				addNodes(child, ((SubProcess) el).getFlowElements(), node);
				((SubProcNodeDefine) node).setBpmChildProcDefine(child);
			}
		}
		for (FlowElement el : elements) {
			if (el instanceof SequenceFlow) {
				BaseBpmNodeDefine source = nodes.get(((SequenceFlow) el).getSourceRef());
				BaseBpmNodeDefine target = nodes.get(((SequenceFlow) el).getTargetRef());
				// A flow whose source or target made no node (for example a boundary event) is
				// skipped and adds no link.
				if (source != null && target != null) {
					source.getOutgoingNodeList().add(target);
					target.getIncomeNodeList().add(source);
				}
			}
		}
	}

	/** The node model of a flow element, with only its type set; null for elements that are not nodes here. */
	private static BaseBpmNodeDefine newNode(FlowElement el) {
		BaseBpmNodeDefine node;
		NodeType type;
		if (el instanceof UserTask) {
			// A user task with loop characteristics, meaning multi-instance, becomes a countersign
			// node.
			boolean sign = ((UserTask) el).getLoopCharacteristics() != null;
			node = sign ? new SignNodeDefine() : new BaseBpmNodeDefine();
			type = sign ? NodeType.SIGNTASK : NodeType.USERTASK;
		} else if (el instanceof SubProcess) {
			node = new SubProcNodeDefine();
			type = NodeType.SUBPROCESS;
		} else if (el instanceof CallActivity) {
			CallActivityNodeDefine call = new CallActivityNodeDefine();
			// The called element holds the key of the process to call.
			call.setFlowKey(((CallActivity) el).getCalledElement());
			node = call;
			type = NodeType.CALLACTIVITY;
		} else {
			node = new BaseBpmNodeDefine();
			type = el instanceof StartEvent ? NodeType.START : el instanceof EndEvent ? NodeType.END
					: el instanceof ServiceTask ? NodeType.SERVICETASK : el instanceof ScriptTask ? NodeType.SCRIPTTASK
					: el instanceof ExclusiveGateway ? NodeType.EXCLUSIVEGATEWAY : el instanceof InclusiveGateway ? NodeType.INCLUSIVEGATEWAY
					: el instanceof ParallelGateway ? NodeType.PARALLELGATEWAY : null;
			// Any other element, such as boundary or intermediate events or other task kinds, is
			// not modelled.
			if (type == null) {
				return null;
			}
		}
		// init only sets the type here; addNodes calls it again with the element's id and owners.
		return node.init(null, null, type, null, null);
	}

	/** The first extension element of this name in {@link #EXT_NS}, its XML attributes set on the fields of the same names. */
	public static <T> T setting(BaseElement element, String name, Class<T> type) {
		List<T> list = settings(element, name, type);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Returns all extension elements of this name in EXT_NS, one object per element, in document
	 * order. An element with none gives an empty list.
	 */
	public static <T> List<T> settings(BaseElement element, String name, Class<T> type) {
		List<T> list = new ArrayList<T>();
		// Extension elements are grouped by local name, so same-named elements from other
		// namespaces are filtered out next.
		List<ExtensionElement> elements = element.getExtensionElements().get(name);
		if (elements != null) {
			for (ExtensionElement el : elements) {
				if (EXT_NS.equals(el.getNamespace())) {
					Map<String, String> values = new HashMap<String, String>();
					// All attributes are flattened into one name-to-value map, and a later
					// attribute of the same name overwrites an earlier one. Child elements and
					// text of the extension element are not read.
					for (List<ExtensionAttribute> attributes : el.getAttributes().values()) {
						for (ExtensionAttribute attribute : attributes) {
							values.put(attribute.getName(), attribute.getValue());
						}
					}
					// Each attribute goes onto the field of the same name; for example,
					// saveType="none" on ext:bo sets ProcBoDefine's saveType. The values arrive as
					// strings, and the mapper converts them to each field's type.
					list.add(JacksonUtil.getMapper().convertValue(values, type));
				}
			}
		}
		return list;
	}
}
