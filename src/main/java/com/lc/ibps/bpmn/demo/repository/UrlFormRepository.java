/*
 * Data access for UrlFormPo records, entirely inherited from AbstractRepository with nothing
 * added.
 */
package com.lc.ibps.bpmn.demo.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.demo.persistence.entity.UrlFormPo;

@Repository
public class UrlFormRepository extends AbstractRepository<UrlFormPo> {
}
