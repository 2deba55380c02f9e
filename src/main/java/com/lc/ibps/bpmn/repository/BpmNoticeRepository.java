/*
 * Repository for notice rows (BpmNoticePo) that adds nothing to the inherited generic operations.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmNoticePo;

@Repository
public class BpmNoticeRepository extends AbstractRepository<BpmNoticePo> {
}
