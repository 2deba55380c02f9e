/*
 * Domain service for BpmAuthDefPo rows, with AbstractDomain's behaviour only, nothing added.
 */
package com.lc.ibps.bpmn.domain;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;

@Service
public class BpmAuthDef extends AbstractDomain<BpmAuthDefPo> {
}
