package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;

@Repository
public class BpmDefineXmlRepository extends AbstractRepository<BpmDefineXmlPo> {

	/** Whether any definition's XML names one of these print templates (ext:form printTemplateId). */
	public Boolean checkPrintTempalteUsed(String[] ids) {
		for (String id : ids) {
			// Matches the exact attribute text printTemplateId="id" in the stored XML. Returns at
			// the first id found in use.
			if (!findBy("DEF_XML_ LIKE :p", "p", "%printTemplateId=\"" + id + "\"%").isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
