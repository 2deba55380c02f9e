/*
 * Exposes process-task commands as a Spring service implementing IBpmTaskCmdService, each endpoint
 * returning an APIResult<Void> that carries a localized success message or a StateEnum error code
 * set through the inherited setExceptionResult. Most workflow actions (agree, oppose, save,
 * revoke, reject, end, delegate, circulate, trigger, abandon) turn their request object into an
 * IbpsTaskFinishCmd with BpmTaskUtil.getCmd and pass it to BpmTaskActionService. The synchronous
 * variants first run a task-id validator; the asynchronous variants run none. Lock, unlock,
 * suspend, recover, end-process, add-sign, assignee and executor endpoints call repositories, the
 * BpmTask domain or other services directly. Every endpoint that creates a validator hands it to
 * HandlerValidationUtil.processAfterInvoke in a finally block.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskCmdService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmCirculateUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionCirculateVo;
import com.lc.ibps.bpmn.vo.BpmActionDelegateVo;
import com.lc.ibps.bpmn.vo.BpmActionDoEndBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionDoEndVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.bpmn.vo.EndProcessVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.utils.BpmTaskUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 描述：流程任务 管理处理类
 * </pre>
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskCmdProvider extends GenericProvider implements IBpmTaskCmdService {

    /**
     * Only written to at debug level, and every call is wrapped in isDebugEnabled, so the command
     * getter that supplies the argument is skipped when debug output is off.
     */
    private final static Logger logger = LoggerFactory.getLogger(BpmTaskCmdProvider.class);

    @Value("${com.lc.ibps.bpm.select-or-free-path.user.calc.enabled:true}")
    private boolean pathUserCalcEnabled;

    @Value("${business.form.permission.enabled:true}")
    private boolean permissionEnabled;

    @Value("${business.form.bpm.enabled:true}")
    private boolean bpmEnabled;

    @Value("${bpm.desktop.logic.switch.open:true}")
    private boolean logicSwitchEnabled;

    @Value("${bpm.jump-range.open:false}")
    private boolean jumpRangeEnabled;

    private BpmTaskRepository bpmTaskRepository;
    /**
     * Receives the task rows or ids for lock, unlock, assignee and automatic executor updates;
     * those writes go through it rather than through bpmTaskRepository.
     */
    private BpmTask bpmTaskDomain;
    /**
     * Process-instance service: the single suspend and recover endpoints act on the instance that
     * owns a task through it, the batch variants hand it raw id strings, and it is also one of the
     * five services forwarded to BpmTaskUtil.getCmd.
     */
    private BpmProcInstService bpmInstService;
    private BpmFormService bpmFormService;
    /**
     * In this class it is only forwarded to BpmTaskUtil.getCmd, together with bpmDefineService,
     * bpmFormService, bpmTaskRepository and bpmInstService.
     */
    private IBpmDefineReader bpmDefineReader;
    private BpmDefineService bpmDefineService;
    /**
     * Executes every IbpsTaskFinishCmd built in this class. The synchronous endpoints call
     * finishTask or finishTasks, and the asynchronous variants call finishTaskAsync or
     * finishTasksAsync.
     */
    private BpmTaskActionService bpmTaskActionService;
    /**
     * Used only by doAddSignTask.
     */
    private SignService signService;
    /**
     * Used only by the four end-process endpoints that take a comma-joined task id string, either
     * as a query parameter or inside EndProcessVo.
     */
    private BpmTaskManagerService bpmTaskManagerService;
    /**
     * Used only by lock and unlock. It turns the id of the user holding a lock into a display name
     * for the error cause.
     */
    private IPartyUserService partyUserService;

    @Autowired
    public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
        this.bpmTaskRepository = bpmTaskRepository;
    }

    @Autowired
    public void setBpmTaskDomain(BpmTask bpmTaskDomain) {
        this.bpmTaskDomain = bpmTaskDomain;
    }

    @Autowired
    public void setBpmInstService(BpmProcInstService bpmInstService) {
        this.bpmInstService = bpmInstService;
    }

    @Autowired
    public void setBpmFormService(BpmFormService bpmFormService) {
        this.bpmFormService = bpmFormService;
    }

    @Autowired
    public void setBpmDefineReader(IBpmDefineReader bpmDefineReader) {
        this.bpmDefineReader = bpmDefineReader;
    }

    @Autowired
    public void setBpmDefineService(BpmDefineService bpmDefineService) {
        this.bpmDefineService = bpmDefineService;
    }

    @Autowired
    public void setBpmTaskActionService(BpmTaskActionService bpmTaskActionService) {
        this.bpmTaskActionService = bpmTaskActionService;
    }

    @Autowired
    public void setSignService(SignService signService) {
        this.signService = signService;
    }

    @Autowired
    public void setBpmTaskManagerService(BpmTaskManagerService bpmTaskManagerService) {
        this.bpmTaskManagerService = bpmTaskManagerService;
    }

    @Autowired
    public void setPartyUserService(IPartyUserService partyUserService) {
        this.partyUserService = partyUserService;
    }

    /**
     * 补签
     *
     * @param doAddSignTaskVo
     * @return Void
     */
    @ApiOperation(value = "会签任务-补签", notes = "会签任务-补签", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> doAddSignTask(@ApiParam(name = "doAddSignTaskVo", value = "操作的数据", required = true) @RequestBody(required = true) DoAddSignTaskVo doAddSignTaskVo) {
        // Adds extra signers to a countersign task. The request's comma-joined user ids and
        // message types are split into arrays and passed to SignService.addSignTask, together with
        // the current user, its super-user flag, the task id and the reason. The service can
        // report failure through its returned ResultMessage, so the result code is checked
        // explicitly in addition to the catch.
        APIResult<Void> result = new APIResult<Void>();
        // These reads run before the try block. An exception from a getter here, or from
        // ContextUtil.getCurrentUser just below, therefore propagates to the caller instead of
        // becoming an error result.
        String taskId = doAddSignTaskVo.getTaskId();
        String userId = doAddSignTaskVo.getAddSignTaskUserId();
        String messageType = doAddSignTaskVo.getMessageType();
        String addReason = doAddSignTaskVo.getAddReason();
        User curUser = ContextUtil.getCurrentUser();
        try {
            // String.split keeps empty middle entries but drops trailing ones, so "u1,u2" becomes
            // ["u1","u2"] and "u1,,u2," becomes ["u1","","u2"]. A null user id or message type
            // throws a NullPointerException here, which the catch reports as ERROR_BPMN_TASK.
            ResultMessage addSignResult = signService.addSignTask(curUser, ContextUtil.isSuper(), taskId, userId.split(","), messageType.split(","), addReason);
            // Only the SUCCESS code yields the success message; every other code is treated as
            // failure.
            if (addSignResult.getResult() == ResultMessage.SUCCESS) {
                result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.success"));
            } else {
                result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
                result.setMessage(I18nUtil.getMessage("state." + StateEnum.ERROR_BPMN_TASK.getCode()));
                // The cause joins the localized failure text, a comma and the message returned by
                // addSignTask, so the caller sees the service's reason. State and message use the
                // generic task error code.
                result.setCause(StringUtil.build(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.failure"), ",", addSignResult.getMessage()));
            }
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 结束流程
     *
     * @param taskId
     * @param messageType
     * @param endReason
     */
    @ApiOperation(value = "终止流程", notes = "终止流程", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> doEndProcessForeach(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId, @ApiParam(name = "messageType", value = "messageType", required = false) @RequestParam(name = "messageType", required = false) String messageType, @ApiParam(name = "endReason", value = "endReason", required = false) @RequestParam(name = "endReason", required = false) String endReason) {
        // Ends the processes for one or more comma-joined task ids through
        // BpmTaskManagerService.endProcessForeachByTaskIds, on behalf of the current user. The
        // same-parameter doEndProcess differs only by calling endProcessByTaskIds. Both first
        // check every id with a batch validator and pass it to processAfterInvoke in finally.
        APIResult<Void> result = new APIResult<Void>();
        // Declared outside the try and set to null so the finally block can reference it,
        // including when validationForBatch throws before assigning it.
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // 校验taskId 唯一性
            validator = BpmUtil.validationForBatch(bpmTaskRepository);
            // Splitting "t1,t2" gives ["t1","t2"], and each id is checked here before any process
            // is ended. If validation throws, the manager call below is skipped and the catch
            // chain maps the exception.
            BpmUtil.validation(validator, StringUtil.split(taskId, ","));
            // The manager receives the original comma-joined string rather than the split array,
            // plus the message type and reason (either may be null because both parameters are
            // optional) and the current user's id. If getCurrentUser returns null, getUserId
            // throws and the result is ERROR_BPMN_TASK.
            bpmTaskManagerService.endProcessForeachByTaskIds(taskId, messageType, endReason, ContextUtil.getCurrentUser().getUserId(), false);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            // Runs on success and on every caught failure, so the validator's after-invoke step is
            // never skipped. The validator is still null here when validationForBatch itself
            // threw.
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 结束流程
     *
     * @param taskId
     * @param messageType
     * @param endReason
     */
    @ApiOperation(value = "终止流程", notes = "终止流程", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> doEndProcess(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId, @ApiParam(name = "messageType", value = "messageType", required = false) @RequestParam(name = "messageType", required = false) String messageType, @ApiParam(name = "endReason", value = "endReason", required = false) @RequestParam(name = "endReason", required = false) String endReason) {
        // Same flow as the query-parameter doEndProcessForeach, but the processes are ended
        // through BpmTaskManagerService.endProcessByTaskIds. The batch validator, the
        // exception-to-state mapping and the finally step are identical.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // 校验taskId 唯一性
            validator = BpmUtil.validationForBatch(bpmTaskRepository);
            BpmUtil.validation(validator, StringUtil.split(taskId, ","));
            // The ids are passed as the original comma-joined string. The trailing false argument
            // is the same fixed value in all four end-process endpoints of this shape.
            bpmTaskManagerService.endProcessByTaskIds(taskId, messageType, endReason, ContextUtil.getCurrentUser().getUserId(), false);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 结束流程
     *
     * @param endProcessVo
     */
    @ApiOperation(value = "终止流程/apply", notes = "终止流程/apply", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> doEndProcessForeach(@ApiParam(name = "endProcessVo", value = "终止流程值对象", required = true) @RequestBody(required = true) EndProcessVo endProcessVo) {
        // Request-body overload of doEndProcessForeach. The task ids, message type and end reason
        // come from EndProcessVo instead of separate query parameters, and validation, the manager
        // call and error mapping follow the query-parameter version step for step.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // 校验taskId 唯一性
            validator = BpmUtil.validationForBatch(bpmTaskRepository);
            // The same getTaskIds() string feeds both this split and the manager call, so "t1,t2"
            // is checked as two ids and then handed on as one comma-joined argument.
            BpmUtil.validation(validator, StringUtil.split(endProcessVo.getTaskIds(), ","));
            bpmTaskManagerService.endProcessForeachByTaskIds(endProcessVo.getTaskIds(), endProcessVo.getMessageType(), endProcessVo.getEndReason(), ContextUtil.getCurrentUser().getUserId(), false);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 结束流程
     *
     * @param endProcessVo
     */
    @ApiOperation(value = "终止流程/apply", notes = "终止流程/apply", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> doEndProcess(@ApiParam(name = "endProcessVo", value = "终止流程值对象", required = true) @RequestBody(required = true) EndProcessVo endProcessVo) {
        // Request-body overload of doEndProcess. It takes the ids, message type and reason from
        // EndProcessVo and ends the processes through endProcessByTaskIds; apart from where the
        // arguments come from, it matches the query-parameter doEndProcess.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // 校验taskId 唯一性
            validator = BpmUtil.validationForBatch(bpmTaskRepository);
            BpmUtil.validation(validator, StringUtil.split(endProcessVo.getTaskIds(), ","));
            bpmTaskManagerService.endProcessByTaskIds(endProcessVo.getTaskIds(), endProcessVo.getMessageType(), endProcessVo.getEndReason(), ContextUtil.getCurrentUser().getUserId(), false);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 指定执行人
     *
     * @param taskIdArr
     * @param userIdArr
     * @return Void
     */
    @ApiOperation(value = "流程任务-指定执行人", notes = "流程任务-指定执行人", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> assignee(@ApiParam(name = "taskId", value = "taskId,多个逗号分隔", required = true) @RequestParam(name = "taskId", required = true) String[] taskIdArr, @ApiParam(name = "userId", value = "userId,多个逗号分隔", required = true) @RequestParam(name = "userId", required = true) String[] userIdArr) {
        // Assigns executors by handing both arrays straight to BpmTask.assignee. Spring binds a
        // single comma-separated request value such as "t1,t2" to a two-element array, so several
        // tasks or users fit in one parameter. No validator runs, and any exception is reported as
        // ERROR_BPMN_TASK.
        APIResult<Void> result = new APIResult<Void>();
        try {
            bpmTaskDomain.assignee(taskIdArr, userIdArr);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.assignee"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 流程任务-锁定
     *
     * @param taskId
     * @return Void
     */
    @ApiOperation(value = "流程任务-锁定", notes = "流程任务-锁定", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> lock(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
        // Locks one task for the current user. After the per-task validator and a LOCK permission
        // check, it refuses when the repository reports a lock holder and names that holder in the
        // cause. Otherwise it re-reads the row with the for-update flag set, stamps the current
        // user as lock user and passes the row to BpmTask.lock. Only a generic catch exists here,
        // so a PermissionException is reported as ERROR_BPMN_TASK, not as the permission state
        // code.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // Single-task endpoints use validationForCount with a one-element array, while batch
            // endpoints use validationForBatch on the split id list.
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{taskId});
            String userId = ContextUtil.getCurrentUserId();
            // The permission check precedes the lock-state read, so a user without the right fails
            // before the holder lookup happens.
            BpmPermissionUtil.validatePermission(taskId, ActionType.LOCK.getKey(), userId, false);
            // The returned value is used below as a user id. A blank or null value means no
            // holder, and the method falls through to locking the task.
            String lockUser = bpmTaskRepository.isLock(taskId);
            if (StringUtil.isNotBlank(lockUser)) {
                User user = null;

                // The holder is looked up only to show a name. If that lookup fails, its state and
                // cause are copied into the result and the method returns without setting a
                // message, so the caller sees the user-service error rather than the lock
                // conflict.
                APIResult<PartyUserPo> userResult = partyUserService.get(lockUser);
                if (userResult.isSuccess()) {
                    user = userResult.getData();
                } else {
                    result.setState(userResult.getState());
                    result.setCause(userResult.getCause());
                    return result;
                }

                // A successful lookup with empty data falls back to a fixed placeholder name
                // instead of failing.
                String userName = BeanUtils.isEmpty(user) ? "未知" : user.getFullname();
                result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
                result.setMessage(I18nUtil.getMessage("state." + (StateEnum.ERROR_BPMN_TASK.getCode())));
                // The localized cause takes the holder's name as its only argument. This return
                // sits inside the try, so the finally block still runs processAfterInvoke.
                result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lock", new String[]{userName}));
                return result;
            }
            // 锁定
            bpmTaskRepository.setForUpdate();
            BpmTaskPo po = bpmTaskRepository.get(taskId);
            bpmTaskRepository.removeForUpdate();
            // If no row exists for the id, po is null and this line throws a NullPointerException
            // that becomes ERROR_BPMN_TASK. Otherwise the current user id is stored as lock user
            // before BpmTask.lock receives the row.
            po.setLockUser(userId);
            bpmTaskDomain.lock(po);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lockSuccess"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 流程任务-解锁
     *
     * @param taskId
     * @return Void
     */
    @ApiOperation(value = "流程任务-解锁", notes = "流程任务-解锁", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> unlock(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
        // Unlocks one task. Super users skip the holder check entirely, while other users are
        // refused when isLockByUserId returns a non-blank user id. In every allowed case the row
        // is re-read under the for-update flag and passed to BpmTask.unlock. Unlike lock, no
        // BpmPermissionUtil check is made here.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{taskId});
            String userId = ContextUtil.getCurrentUserId();
            // ContextUtil.isSuper() short-circuits the holder check, so a super user reaches the
            // unlock step whatever isLockByUserId would report.
            if (!ContextUtil.isSuper()) {
                // The current user's id is passed along with the task id. A non-blank return is
                // treated as a conflicting lock holder, whose name goes into the unlock error
                // cause.
                String lockUser = bpmTaskRepository.isLockByUserId(taskId, userId);
                if (StringUtil.isNotBlank(lockUser)) {
                    User user = null;
                    // Same holder lookup as in lock: a failed user-service call returns its own
                    // state and cause, and empty data falls back to the placeholder name.
                    APIResult<PartyUserPo> userResult = partyUserService.get(lockUser);
                    if (userResult.isSuccess()) {
                        user = userResult.getData();
                    } else {
                        result.setState(userResult.getState());
                        result.setCause(userResult.getCause());
                        return result;
                    }

                    String userName = BeanUtils.isEmpty(user) ? "未知" : user.getFullname();
                    result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
                    result.setMessage(I18nUtil.getMessage("state." + (StateEnum.ERROR_BPMN_TASK.getCode())));
                    result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.unlock", new String[]{userName}));
                    return result;
                }
            }
            // 解锁
            bpmTaskRepository.setForUpdate();
            BpmTaskPo po = bpmTaskRepository.get(taskId);
            bpmTaskRepository.removeForUpdate();
            // The row handed to BpmTask.unlock carries the current user id in its lock-user field,
            // set here just as lock does before BpmTask.lock.
            po.setLockUser(userId);
            bpmTaskDomain.unlock(po);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.unlockSuccess"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 流程任务-挂起
     *
     * @param taskId
     * @return Void
     */
    @ApiOperation(value = "流程任务-挂起", notes = "流程任务-挂起", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> suspendProcess(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
        // Suspends the process instance that owns the given task. After the per-task validator and
        // a permission check using the LOCK action key, the task row is loaded and its BPMN
        // instance id is passed to BpmProcInstService.suspendProcInst.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{taskId});
            BpmPermissionUtil.validatePermission(taskId, ActionType.LOCK.getKey(), ContextUtil.getCurrentUserId(), false);
            BpmTaskPo task = bpmTaskRepository.get(taskId);
            // A missing or empty task row is reported as ERROR_BPMN_TASK with a suspend-specific
            // cause instead of throwing, and the early return still passes through finally.
            if (BeanUtils.isEmpty(task)) {
                result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
                result.setMessage(I18nUtil.getMessage("state." + (StateEnum.ERROR_BPMN_TASK.getCode())));
                result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspendProcess"));
                return result;
            }
            // Only the task's BPMN instance id is passed on; the task id itself is not given to
            // the instance service.
            bpmInstService.suspendProcInst(task.getBpmnInstId());
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 流程任务-恢复
     *
     * @param taskId
     * @return Void
     */
    @ApiOperation(value = "流程任务-恢复", notes = "流程任务-恢复", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> recoverProcess(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
        // Recovers the process instance that owns the given task in the same way suspendProcess
        // suspends it, but no BpmPermissionUtil check precedes the read. An empty row produces
        // ERROR_BPMN_TASK with a recover-specific cause.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{taskId});
            BpmTaskPo task = bpmTaskRepository.get(taskId);
            if (BeanUtils.isEmpty(task)) {
                result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
                result.setMessage(I18nUtil.getMessage("state." + (StateEnum.ERROR_BPMN_TASK.getCode())));
                result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recoverProcess"));
                return result;
            }
            bpmInstService.recoverProcInst(task.getBpmnInstId());
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 流程任务-批量挂起
     *
     * @param taskIds
     * @return Void
     */
    @ApiOperation(value = "流程任务-批量挂起", notes = "流程任务-批量挂起", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> batchSuspendProcess(@ApiParam(name = "taskIds", value = "任务taskIds", required = true) @RequestParam(name = "taskIds", required = true) String taskIds) {
        // Hands the raw task id string to batchSuspendProcInst with no validator and no per-task
        // checks in this method. Any exception becomes ERROR_BPMN_TASK, and success reuses the
        // single-suspend message key.
        APIResult<Void> result = new APIResult<Void>();
        try {
            bpmInstService.batchSuspendProcInst(taskIds);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 流程任务-批量恢复
     *
     * @param taskIds
     * @return Void
     */
    @ApiOperation(value = "流程任务-批量恢复", notes = "流程任务-批量恢复", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> batchRecoverProcess(@ApiParam(name = "taskIds", value = "任务taskIds", required = true) @RequestParam(name = "taskIds", required = true) String taskIds) {
        // Batch counterpart of recoverProcess. The raw task id string goes to batchRecoverProcInst
        // without validation here, success reuses the single-recover message key, and every
        // exception maps to ERROR_BPMN_TASK.
        APIResult<Void> result = new APIResult<Void>();
        try {
            bpmInstService.batchRecoverProcInst(taskIds);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 批量同意
     *
     * @param agreeBatchVo
     */
    @Override
    @ApiOperation(value = "流程动作-批量同意", notes = "流程动作-批量同意", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> agreeBatch(@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
        // Completes several tasks with one agree action. The batch request becomes one
        // IbpsTaskFinishCmd holding all task ids, each id is checked by the batch validator, and
        // BpmTaskActionService.finishTasks runs them synchronously. The permission-ignore argument
        // is fixed to false, and there is no header parameter as in agree.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // Argument order matters. The single task id slot is null and the taskIds slot holds
            // the comma-joined ids. The slots after destination carry the variable map, the
            // save-business-data flag, the permission-ignore flag and the signature.
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(), agreeBatchVo.getVariableMap(), agreeBatchVo.getIsSaveBusinessData(), false, agreeBatchVo.getSignature());
            if (logger.isDebugEnabled()) {
                // Batch commands log cmd.getTaskIds(), while single-task endpoints log
                // cmd.getTaskId().
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            // The validator is created only after getCmd succeeds, so when command building
            // throws, validator is still null when finally runs.
            validator = BpmUtil.validationForBatch(bpmTaskRepository);
            // The ids are split from the command rather than from the request, so the validator
            // sees what getCmd stored; "t1,t2,t3" is checked as three ids. A null id string throws
            // a NullPointerException here that ends as ERROR_BPMN_TASK.
            BpmUtil.validation(validator, cmd.getTaskIds().split(","));
            bpmTaskActionService.finishTasks(cmd);
            // Reached only after a normal return from finishTasks; any thrown condition skips this
            // line and goes through the catch chain.
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步批量同意
     *
     * @param agreeBatchVo
     */
    @Override
    @ApiOperation(value = "流程动作-异步批量同意", notes = "流程动作-异步批量同意", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> agreeBatchAsync(@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
        // Asynchronous form of agreeBatch. The same command is built, but no validator runs and
        // finishTasksAsync receives it. Failures raised while building or handing over the command
        // all reach the caller as ERROR_BPMN_TASK.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(), agreeBatchVo.getVariableMap(), agreeBatchVo.getIsSaveBusinessData(), false, agreeBatchVo.getSignature());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTasksAsync(cmd);
            // The submit message key is used by every asynchronous endpoint in this class, while
            // the synchronous ones use action-specific keys such as complete, agree or saveAction.
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 同意
     *
     * @param agreeVo
     */
    @ApiOperation(value = "流程动作-同意", notes = "流程动作-同意", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> agree(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo, @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
        // Completes one task with an agree action. The request and the optional
        // X-Authorization-bpmn-permission-ignore header (false when absent) become an
        // IbpsTaskFinishCmd, the single task id passes the count validator, and finishTask runs
        // synchronously.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // ignorePermission is the only value taken from a header, and getRequest() also passes
            // the current request to getCmd. The taskIds slot is null because a single task id is
            // given.
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), agreeVo.getTaskId(), null, agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(), agreeVo.getVariableMap(), agreeVo.getIsSaveBusinessData(), ignorePermission, agreeVo.getSignature());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            // The id checked is the one getCmd stored on the command, wrapped in a one-element
            // array for the count validator.
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            // The agree message key gets an empty-string argument, so any placeholder in the
            // localized text is filled with nothing.
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.agree", new Object[]{""}));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            // String.format fills the state text with the request's task id. If the text has no
            // format specifier, the extra argument is ignored.
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), agreeVo.getTaskId()), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步同意
     *
     * @param agreeVo
     */
    @ApiOperation(value = "流程动作-异步同意", notes = "流程动作-异步同意", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> agreeAsync(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {
        // Asynchronous agree. The command is built like agree's, but the permission-ignore flag is
        // fixed to false with no header parameter. No validator runs, finishTaskAsync receives the
        // command, and every exception maps to ERROR_BPMN_TASK.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), agreeVo.getTaskId(), null, agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(), agreeVo.getVariableMap(), agreeVo.getIsSaveBusinessData(), false, agreeVo.getSignature());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 保存
     *
     * @param saveVo
     */
    @ApiOperation(value = "流程动作-保存", notes = "流程动作-保存", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> save(@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo, @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
        // Sends a save action through the same finishTask path as the approval actions. The action
        // name is the SAVE node-status key, the version slot is 0, and opinion, node users and
        // signature are null. Data, the variable map, the save-business-data flag and the
        // header-controlled permission-ignore flag are passed through.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // Passing 0 for the version and null for the unused slots keeps this positional call
            // aligned with getCmd's parameter list. A shifted argument of a matching type would
            // land in the wrong slot without a compile error.
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(), null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap(), saveVo.getIsSaveBusinessData(), ignorePermission, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            // Uses its own saveAction message key rather than the generic complete message.
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.saveAction"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步保存
     *
     * @param saveVo
     */
    @ApiOperation(value = "流程动作-异步保存", notes = "流程动作-异步保存", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> saveAsync(@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo) {
        // Asynchronous save. The command matches save's except that the permission-ignore flag is
        // fixed to false. finishTaskAsync takes it without a validator, and any exception maps to
        // ERROR_BPMN_TASK.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(), null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap(), saveVo.getIsSaveBusinessData(), false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 撤销
     *
     * @param revokeVo
     */
    @ApiOperation(value = "流程动作-撤销", notes = "流程动作-撤销", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> revoke(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody(required = true) BpmActionRevokeVo revokeVo) {
        // Revokes through the common finish path. The command carries the action name, opinion,
        // back-hand mode, destination, variable map and save-business-data flag, with data, node
        // users and signature null and version 0. The permission-ignore flag is fixed to false,
        // since revoke reads no header.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, revokeVo.getBackHandMode(), revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData(), false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步撤销
     *
     * @param revokeVo
     */
    @ApiOperation(value = "流程动作-异步撤销", notes = "流程动作-异步撤销", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> revokeAsync(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody(required = true) BpmActionRevokeVo revokeVo) {
        // Asynchronous revoke with the same command as revoke, submitted through finishTaskAsync
        // with no validator and generic error mapping.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, revokeVo.getBackHandMode(), revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData(), false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 反对
     *
     * @param opposeVo
     */
    @ApiOperation(value = "流程动作-反对", notes = "流程动作-反对", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> oppose(@ApiParam(name = "opposeVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeVo opposeVo, @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
        // Opposes one task. The command is built like agree's, including data, node users,
        // version, direct-handler sign, destination, signature and the header-controlled
        // permission-ignore flag, then checked by the count validator and finished synchronously.
        // Unlike agree, the NoTaskException text is not formatted with the task id.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), opposeVo.getTaskId(), null, opposeVo.getActionName(), null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null, opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(), opposeVo.getVariableMap(), opposeVo.getIsSaveBusinessData(), ignorePermission, opposeVo.getSignature());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步反对
     *
     * @param opposeVo
     */
    @ApiOperation(value = "流程动作-异步反对", notes = "流程动作-异步反对", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> opposeAsync(@ApiParam(name = "opposeVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeVo opposeVo) {
        // Asynchronous oppose: the same command as oppose with permission-ignore fixed to false,
        // no validator, finishTaskAsync, and every exception reported as ERROR_BPMN_TASK.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), opposeVo.getTaskId(), null, opposeVo.getActionName(), null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null, opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(), opposeVo.getVariableMap(), opposeVo.getIsSaveBusinessData(), false, opposeVo.getSignature());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 批量反对
     *
     * @param opposeBatchVo
     */
    @ApiOperation(value = "流程动作-批量反对", notes = "流程动作-批量反对", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> opposeBatch(@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo) {
        // Batch oppose, shaped like agreeBatch. The ids go in the taskIds slot, the batch
        // validator checks each id split from the command, and finishTasks runs them together
        // under the synchronous catch chain.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData(), false, opposeBatchVo.getSignature());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            validator = BpmUtil.validationForBatch(bpmTaskRepository);
            // A value like "t1,t2" is checked as two ids, while the command still carries the
            // joined string for finishTasks.
            BpmUtil.validation(validator, cmd.getTaskIds().split(","));
            bpmTaskActionService.finishTasks(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步批量反对
     *
     * @param opposeBatchVo
     */
    @ApiOperation(value = "流程动作-异步批量反对", notes = "流程动作-异步批量反对", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> opposeBatchAsync(@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo) {
        // Asynchronous batch oppose: no validator, finishTasksAsync, the submit message, and
        // generic error mapping.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData(), false, opposeBatchVo.getSignature());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            bpmTaskActionService.finishTasksAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 弃权
     *
     * @param abandonVo
     */
    @ApiOperation(value = "流程动作-弃权", notes = "流程动作-弃权", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> abandon(@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true) @RequestBody(required = true) BpmActionAbandonVo abandonVo) {
        // Abandons one task. The command carries the opinion, data, node users, version,
        // direct-handler sign and destination but no signature. The permission-ignore flag is
        // fixed to false because this endpoint reads no header, and the count validator and
        // finishTask then run as in agree.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null, null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap(), abandonVo.getIsSaveBusinessData(), false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步弃权
     *
     * @param abandonVo
     */
    @ApiOperation(value = "流程动作-异步弃权", notes = "流程动作-异步弃权", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> abandonAsync(@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true) @RequestBody(required = true) BpmActionAbandonVo abandonVo) {
        // Asynchronous abandon with the same command, submitted through finishTaskAsync without a
        // validator.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null, null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap(), abandonVo.getIsSaveBusinessData(), false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 触发流程
     *
     * @param triggerVo
     */
    @ApiOperation(value = "流程动作-触发流程", notes = "流程动作-触发流程", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> trigger(@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true) @RequestBody(required = true) BpmActionTriggerVo triggerVo) {
        // Runs a trigger action on a task. Besides the action name and data, the command gets the
        // action alias, the trigger multi-instance setting and the trigger users, which no other
        // endpoint here fills. No validator runs and only a generic catch exists, so every
        // failure, including task or permission conditions, is reported as ERROR_BPMN_TASK.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), triggerVo.getTaskId(), null, triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null, triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null, triggerVo.getDestination(), triggerVo.getVariableMap(), triggerVo.getIsSaveBusinessData(), false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 异步触发流程
     *
     * @param triggerVo
     */
    @ApiOperation(value = "流程动作-异步触发流程", notes = "流程动作-异步触发流程", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> triggerAsync(@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true) @RequestBody(required = true) BpmActionTriggerVo triggerVo) {
        // Asynchronous trigger using the same command as trigger, handed to finishTaskAsync.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), triggerVo.getTaskId(), null, triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null, triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null, triggerVo.getDestination(), triggerVo.getVariableMap(), triggerVo.getIsSaveBusinessData(), false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 驳回
     *
     * @param rejectVo
     */
    @ApiOperation(value = "流程动作-驳回", notes = "流程动作-驳回", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> reject(@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true) @RequestBody(required = true) BpmActionRejectVo rejectVo, @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
        // Rejects one task. The command carries the opinion, data, version, back-hand mode,
        // destination, variable map, save-business-data flag and the header-controlled
        // permission-ignore flag, with node users, direct-handler sign and signature null.
        // Validation and synchronous finishing follow the agree pattern.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), rejectVo.getTaskId(), null, rejectVo.getActionName(), null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null, rejectVo.getVersion(), null, rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap(), rejectVo.getIsSaveBusinessData(), ignorePermission, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步驳回
     *
     * @param rejectVo
     */
    @ApiOperation(value = "流程动作-异步驳回", notes = "流程动作-异步驳回", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> rejectAsync(@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true) @RequestBody(required = true) BpmActionRejectVo rejectVo) {
        // Asynchronous reject. The command matches reject's apart from the permission-ignore flag,
        // which is fixed to false, and it goes to finishTaskAsync without a validator.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), rejectVo.getTaskId(), null, rejectVo.getActionName(), null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null, rejectVo.getVersion(), null, rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap(), rejectVo.getIsSaveBusinessData(), false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 驳回发起人
     *
     * @param rejectStarterVo
     */
    @ApiOperation(value = "流程动作-驳回发起人", notes = "流程动作-驳回发起人", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> rejectToStarter(@ApiParam(name = "rejectStarterVo", value = "驳回发起人参数对象", required = true) @RequestBody(required = true) BpmActionRejectStarterVo rejectStarterVo, @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
        // Rejects a task back to the process starter. The rest follows reject, with the
        // header-controlled permission-ignore flag.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // Runs before the command and the validator exist. If it throws, command building is
            // skipped, the catch chain maps the exception, and the finally block sees a null
            // validator.
            BpmUtil.validationBetweenParallelOrInclusiveGateway(rejectStarterVo.getTaskId());
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), rejectStarterVo.getTaskId(), null, rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null, null, null, rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(), rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap(), rejectStarterVo.getIsSaveBusinessData(), ignorePermission, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步驳回发起人
     *
     * @param rejectStarterVo
     */
    @ApiOperation(value = "流程动作-异步驳回发起人", notes = "流程动作-异步驳回发起人", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> rejectToStarterAsync(@ApiParam(name = "rejectStarterVo", value = "驳回发起人参数对象", required = true) @RequestBody(required = true) BpmActionRejectStarterVo rejectStarterVo) {
        // Asynchronous reject-to-starter builds the same command but calls neither
        // validationBetweenParallelOrInclusiveGateway nor any validator before finishTaskAsync.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), rejectStarterVo.getTaskId(), null, rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null, null, null, rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(), rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap(), rejectStarterVo.getIsSaveBusinessData(), false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 驳回上一步
     *
     * @param rejectPreviousVo
     */
    @ApiOperation(value = "流程动作-驳回上一步", notes = "流程动作-驳回上一步", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> rejectToPrevious(@ApiParam(name = "rejectPreviousVo", value = "驳回上一步参数对象", required = true) @RequestBody(required = true) BpmActionRejectPreviousVo rejectPreviousVo, @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
        // Rejects a task to its previous step. The command is built exactly like reject's and
        // passes the same count validator before finishTask, with the permission-ignore flag taken
        // from the header.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), rejectPreviousVo.getTaskId(), null, rejectPreviousVo.getActionName(), null, rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(), null, null, null, rejectPreviousVo.getVersion(), null, rejectPreviousVo.getBackHandMode(), rejectPreviousVo.getDestination(), rejectPreviousVo.getVariableMap(), rejectPreviousVo.getIsSaveBusinessData(), ignorePermission, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步驳回上一步
     *
     * @param rejectPreviousVo
     */
    @ApiOperation(value = "流程动作-异步驳回上一步", notes = "流程动作-异步驳回上一步", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> rejectToPreviousAsync(@ApiParam(name = "rejectPreviousVo", value = "驳回上一步参数对象", required = true) @RequestBody(required = true) BpmActionRejectPreviousVo rejectPreviousVo) {
        // Asynchronous reject-to-previous: the same command as rejectToPrevious with
        // permission-ignore fixed to false, submitted through finishTaskAsync.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), rejectPreviousVo.getTaskId(), null, rejectPreviousVo.getActionName(), null, rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(), null, null, null, rejectPreviousVo.getVersion(), null, rejectPreviousVo.getBackHandMode(), rejectPreviousVo.getDestination(), rejectPreviousVo.getVariableMap(), rejectPreviousVo.getIsSaveBusinessData(), false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 终止
     *
     * @param doEndVo
     */
    @ApiOperation(value = "流程动作-终止", notes = "流程动作-终止", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> doEndProcess(@ApiParam(name = "doEndVo", value = "终止动作参数对象", required = true) @RequestBody(required = true) BpmActionDoEndVo doEndVo, @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
        // Ends the process from one task as a workflow action. The end reason goes in the opinion
        // slot and the message type is attached afterwards as a transit variable; the command then
        // passes the count validator and finishTask. No variable map or business data is carried
        // (null map, false flag), and the permission-ignore flag comes from the header.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), doEndVo.getTaskId(), null, doEndVo.getActionName(), null, doEndVo.getEndReason(), null, null, null, null, 0, null, null, null, null, false, ignorePermission, null);
            // Transit variables travel inside the command to finishTask, and "messageType" is the
            // key under which the requested message type is stored.
            cmd.addTransitVars("messageType", doEndVo.getMessageType());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            // The end message key gets an empty-string argument here, while the four end-process
            // endpoints that use the manager service call the same key with no argument.
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess", new Object[]{""}));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            // As in agree, the no-task text is formatted with the task id from the request.
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), doEndVo.getTaskId()), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 批量结束
     *
     * @param doEndBatchVo
     */
    @ApiOperation(value = "流程动作-终止", notes = "流程动作-终止", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> doEndProcessBatch(@ApiParam(name = "doEndBatchVo", value = "终止动作参数对象", required = true) @RequestBody(required = true) BpmActionDoEndBatchVo doEndBatchVo) {
        // Batch end. One command holds all comma-joined ids with the end reason in the opinion
        // slot, the batch validator checks each split id, and finishTasks ends them synchronously.
        // No message-type transit variable is set here, and the permission-ignore flag is fixed to
        // false.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), null, doEndBatchVo.getTaskIds(), doEndBatchVo.getActionName(), null, doEndBatchVo.getEndReason(), null, null, null, null, 0, null, null, null, null, false, false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            validator = BpmUtil.validationForBatch(bpmTaskRepository);
            BpmUtil.validation(validator, cmd.getTaskIds().split(","));
            bpmTaskActionService.finishTasks(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess", new Object[]{""}));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步结束
     *
     * @param doEndVo
     */
    @ApiOperation(value = "流程动作-终止", notes = "流程动作-终止", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> doEndProcessAsync(@ApiParam(name = "doEndVo", value = "终止动作参数对象", required = true) @RequestBody(required = true) BpmActionDoEndVo doEndVo) {
        // Asynchronous single end. The command is built with the same getCmd arguments as the
        // synchronous doEndProcess, but permission-ignore is fixed to false, and it is submitted
        // through finishTaskAsync without a validator. Only the generic error code is produced.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), doEndVo.getTaskId(), null, doEndVo.getActionName(), null, doEndVo.getEndReason(), null, null, null, null, 0, null, null, null, null, false, false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 异步批量结束
     *
     * @param doEndBatchVo
     */
    @ApiOperation(value = "流程动作-终止", notes = "流程动作-终止", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> doEndProcessBatchAsync(@ApiParam(name = "doEndBatchVo", value = "终止动作参数对象", required = true) @RequestBody(required = true) BpmActionDoEndBatchVo doEndBatchVo) {
        // Asynchronous batch end: the same command as doEndProcessBatch, submitted through
        // finishTasksAsync with no validator.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), null, doEndBatchVo.getTaskIds(), doEndBatchVo.getActionName(), null, doEndBatchVo.getEndReason(), null, null, null, null, 0, null, null, null, null, false, false, null);
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskIds());
            }
            bpmTaskActionService.finishTasksAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 转办
     *
     * @param delegateVo
     */
    @ApiOperation(value = "流程动作-转办", notes = "流程动作-转办", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> delegate(@ApiParam(name = "delegateVo", value = "转办动作参数对象", required = true) @RequestBody(required = true) BpmActionDelegateVo delegateVo, @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
        // Transfers a task to another handler. The command carries only the task id, the action
        // name and the header-controlled permission-ignore flag, and the transfer details from
        // getTaskChangePo travel as the "taskChange_" transit variable. The count validator and
        // finishTask follow, and a NoTaskException message is formatted with the task id.
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), delegateVo.getTaskId(), null, delegateVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, ignorePermission, null);
            // Added before validation and finishing, so the transit variable is already on the
            // command when finishTask receives it.
            cmd.addTransitVars("taskChange_", delegateVo.getTaskChangePo());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete", new Object[]{""}));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), delegateVo.getTaskId()), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步转办
     *
     * @param delegateVo
     */
    @ApiOperation(value = "流程动作-转办", notes = "流程动作-转办", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> delegateAsync(@ApiParam(name = "delegateVo", value = "转办动作参数对象", required = true) @RequestBody(required = true) BpmActionDelegateVo delegateVo) {
        // Asynchronous transfer. The same command and "taskChange_" transit variable, with
        // permission-ignore fixed to false, go to finishTaskAsync without a validator.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), delegateVo.getTaskId(), null, delegateVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, false, null);
            cmd.addTransitVars("taskChange_", delegateVo.getTaskChangePo());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 传阅
     *
     * @param circulateVo
     */
    @ApiOperation(value = "流程动作-传阅", notes = "流程动作-传阅", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> circulate(@ApiParam(name = "delegateVo", value = "传阅动作参数对象", required = true) @RequestBody(required = true) BpmActionCirculateVo circulateVo, @RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
        APIResult<Void> result = new APIResult<Void>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;
        try {
            // The command is built first, so a getCmd failure is reported before the
            // circulate-button check runs. The action name, task id and header-controlled
            // permission-ignore flag are the only request values it takes.
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), circulateVo.getTaskId(), null, circulateVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, ignorePermission, null);

            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }

            // 校验传阅按钮是否可用
            BpmCirculateUtil.checkCirculateButton(circulateVo.getTaskId());

            // 转换获取用户ids
            List<String> notifyEmployeeIds = BpmCirculateUtil.conversionNotifyEmployeeIds(circulateVo.getOrgIds(), circulateVo.getUserIds());
            // 设置传阅传输参数
            cmd.addTransitVars("taskCirculateUsers_", notifyEmployeeIds);
            // Both circulate transit variables are attached before the validator and finishTask
            // run. The list under "taskCirculateUsers_" combines the request's org ids and user
            // ids as converted by BpmCirculateUtil, and the requested message types go under
            // "taskCirculateMessageType_".
            cmd.addTransitVars("taskCirculateMessageType_", circulateVo.getMsgTypes());
            // The validator is created after the circulate checks, so a failing button check or id
            // conversion leaves validator null for the finally block.
            validator = BpmUtil.validationForCount(bpmTaskRepository);
            BpmUtil.validation(validator, new String[]{cmd.getTaskId()});
            bpmTaskActionService.finishTask(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete", new Object[]{""}));
        } catch (LockedTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), circulateVo.getTaskId()), e);
        } catch (HandlingTaskException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        } finally {
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return result;
    }

    /**
     * 异步传阅
     *
     * @param circulateVo
     */
    @ApiOperation(value = "流程动作-传阅", notes = "流程动作-传阅", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> circulateAsync(BpmActionCirculateVo circulateVo) {
        // Asynchronous circulate: the same command and transit variables as circulate, with
        // permission-ignore fixed to false. The button check and id conversion still run before
        // submission, and finishTaskAsync receives the command without a validator; every
        // exception maps to ERROR_BPMN_TASK.
        APIResult<Void> result = new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), circulateVo.getTaskId(), null, circulateVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, false, null);

            // 校验传阅按钮是否可用
            BpmCirculateUtil.checkCirculateButton(circulateVo.getTaskId());

            // 转换获取用户ids
            List<String> notifyEmployeeIds = BpmCirculateUtil.conversionNotifyEmployeeIds(circulateVo.getOrgIds(), circulateVo.getUserIds());
            // 设置传阅传输参数
            cmd.addTransitVars("taskCirculateUsers_", notifyEmployeeIds);
            cmd.addTransitVars("taskCirculateMessageType_", circulateVo.getMsgTypes());
            if (logger.isDebugEnabled()) {
                logger.debug("complete:{}", cmd.getTaskId());
            }
            bpmTaskActionService.finishTaskAsync(cmd);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * 更新执行人
     *
     * @param taskIds 任务ID集合
     */
    @ApiOperation(value = "更新执行人", notes = "更新执行人", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Signature
    public APIResult<Void> updateExecutor(@ApiParam(name = "taskIds", value = "任务ID集合", required = true) @RequestBody(required = true) List<String> taskIds) {
        // Asks BpmTask to update the executors of the listed tasks automatically. The id list
        // arrives as the request body, no validator runs, and any exception maps to
        // ERROR_BPMN_TASK.
        APIResult<Void> result = new APIResult<Void>();
        try {
            bpmTaskDomain.automaticallyUpdateExecutors(taskIds);
            result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.updateExecutor"));
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

}
