/*
 * Runs the reminder job through ReminderDomain and reports the outcome as an APIResult that
 * carries no data. The domain object is supplied by setter injection before any call. execute
 * turns any exception from the run into an error result with the BPMN task error code and text, so
 * the exception never reaches the caller.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmReminderService;
import com.lc.ibps.bpmn.job.ReminderDomain;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程催办 Provider实现类
 *
 */

@Api(tags = "流程催办", value = "流程催办")
@Service
public class BpmReminderProvider extends GenericProvider implements IBpmReminderService{
	private ReminderDomain reminderDomain;
    @Autowired
    public void setReminderDomain(ReminderDomain reminderDomain) {
		this.reminderDomain = reminderDomain;
	}

	
    @ApiOperation(value = "流程催办", notes = "流程催办", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y")})} )
    @Signature
    public APIResult<Void> execute() {
            APIResult<Void> result = new APIResult<Void>();
            try {
               // On success the result is returned as built, with no message set; any exception
               // from the run goes to the catch below.
               reminderDomain.execute();
            } catch (Exception e) {
                setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
            }
            return result;
    }

}
