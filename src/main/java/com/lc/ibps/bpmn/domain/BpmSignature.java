/*
 * Signature records, handled entirely by the behaviour inherited from the domain base class.
 */
package com.lc.ibps.bpmn.domain;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmSignaturePo;

@Service
public class BpmSignature extends AbstractDomain<BpmSignaturePo> {
}
