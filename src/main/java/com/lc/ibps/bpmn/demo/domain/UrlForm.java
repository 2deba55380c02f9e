/*
 * Domain service for UrlFormPo; all behaviour comes from AbstractDomain, nothing added.
 */
package com.lc.ibps.bpmn.demo.domain;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.demo.persistence.entity.UrlFormPo;

@Service
public class UrlForm extends AbstractDomain<UrlFormPo> {
}
