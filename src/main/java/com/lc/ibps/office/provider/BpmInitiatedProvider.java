/*
 * Serves the personal-office process center: counts and pages of the current user's process work
 * (startable processes, requests, drafts, completed, revoked and favorited items), dashboard boxes
 * and a seven-day chart. Each dashboard endpoint builds one Infobox per tile through a private
 * helper. The helper styles the box, appends it to the shared result list and then, depending on
 * the bpm.dashboard.multi-task property, queues a runner, wraps a worker for the Async library, or
 * fills the count inline through a public get method. List endpoints build a QueryFilter from the
 * request, add fixed conditions, query a repository, enrich the rows and wrap them in an
 * APIPageList. Each endpoint catches its own exceptions and reports them through
 * setExceptionResult with the BPMN error state instead of throwing.
 */
package com.lc.ibps.office.provider;

import com.jd.platform.async.executor.Async;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.MultiTaskExcutorUtil;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.common.api.ITypeService;
import com.lc.ibps.common.cat.persistence.entity.TypePo;
import com.lc.ibps.common.desktop.entity.Favorites;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.api.IBpmInitiatedService;
import com.lc.ibps.office.api.IBpmReceivedService;
import com.lc.ibps.office.jd.entity.DashboardEntity;
import com.lc.ibps.office.jd.worker.DashboardWorker;
import com.lc.ibps.office.runner.CompletedFunction;
import com.lc.ibps.office.runner.CompletedMattersFunction;
import com.lc.ibps.office.runner.CompletedMattersRunner;
import com.lc.ibps.office.runner.CompletedRunner;
import com.lc.ibps.office.runner.DelegateMattersFunction;
import com.lc.ibps.office.runner.DelegateMattersRunner;
import com.lc.ibps.office.runner.DraftsFunction;
import com.lc.ibps.office.runner.DraftsRunner;
import com.lc.ibps.office.runner.HandledFunction;
import com.lc.ibps.office.runner.HandledRunner;
import com.lc.ibps.office.runner.NewProccessFunction;
import com.lc.ibps.office.runner.NewProccessRunner;
import com.lc.ibps.office.runner.PenddingCountFunction;
import com.lc.ibps.office.runner.PenddingCountRunner;
import com.lc.ibps.office.runner.PenddingMattersFunction;
import com.lc.ibps.office.runner.PenddingMattersMobileFunction;
import com.lc.ibps.office.runner.PenddingMattersMobileRunner;
import com.lc.ibps.office.runner.PenddingMattersRunner;
import com.lc.ibps.office.runner.RequestFunction;
import com.lc.ibps.office.runner.RequestRunner;
import com.lc.ibps.office.runner.RevokeFunction;
import com.lc.ibps.office.runner.RevokeRunner;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 个人办公-流程中心.
 */
@Api(tags = "个人办公-流程中心", value = "个人办公-流程中心")
@Service
public class BpmInitiatedProvider extends GenericProvider implements IBpmInitiatedService {

	/**
	 * Definition repository behind the startable-process count and page, the favorites queries,
	 * favorite marking and the batched icon lookup in setBpmInstIconMessage.
	 */
	private BpmDefineRepository bpmDefineRepository;

	/**
	 * Instance repository for the request, draft and revoke queries, the history-to-instance
	 * conversion in myCompleted and the two seven-day series of the chart.
	 */
	private BpmInstRepository bpmInstRepository;

	/**
	 * History repository; only myCompleted reads from it, and its rows are converted into instance
	 * objects before use.
	 */
	private BpmInstHisRepository bpmInstHisRepository;

	/**
	 * Domain object whose deleteByIds carries out removeDraft.
	 */
	private BpmInst bpmInst;

	/**
	 * Queried once per definition row by setTypeName to fill in type names.
	 */
	private ITypeService typeService;

	/**
	 * Source of the pending, handled and completed counts used by the get methods and by
	 * getPendingCountByType.
	 */
	private IBpmReceivedService bpmReceivedService;

	/**
	 * All six dependencies arrive through these setters. No method checks them for null, so each
	 * must be injected before any endpoint runs.
	 */
	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmInstHisRepository(BpmInstHisRepository bpmInstHisRepository) {
		this.bpmInstHisRepository = bpmInstHisRepository;
	}

	@Autowired
	public void setBpmInst(BpmInst bpmInst) {
		this.bpmInst = bpmInst;
	}

	@Autowired
	public void setTypeService(ITypeService typeService) {
		this.typeService = typeService;
	}

	@Autowired
	public void setBpmReceivedService(IBpmReceivedService bpmReceivedService) {
		this.bpmReceivedService = bpmReceivedService;
	}

	/**
	 * Builds the full dashboard of eight boxes in this order: pending, handled, completed,
	 * delegate, new process, request, my completed, draft. Each helper appends its box as soon as
	 * it is styled, so the list order is fixed even when counts are filled later on other threads.
	 * Every section has its own try/catch, so a failing section is logged and the remaining boxes
	 * are still built. In inline mode a failed count leaves its box in the list with the "-1" text
	 * and the cause in its message.
	 */
	@ApiOperation(value = "流程仪表盘", notes = "流程仪表盘")
	@Deprecated
	public APIResult<List<Infobox>> findDashboard() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		MultiTaskExecutor executor = null;
		ExecutorService executorService = null;
		List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>();
		try {
			// The mode is read on every call. "executor" and "jd-async-tool" (any letter case)
			// defer counting to other threads. Any other value, including the empty default, makes
			// each helper count inline as it is called.
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			// Only the jd-async-tool branch uses this timeout; when the property is absent it is
			// 3000.
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);
			// Prefix for executor task names. The helpers append "." and the box url, giving for
			// example "Dashboard.pendingMatters".
			String name = "Dashboard";

			// The executor is built in every mode, but only the executor branch below starts it.
			executorService = MultiTaskExcutorUtil.getDefaultExcutorService(8);
			executor = new MultiTaskExecutor(name, executorService);

			// 结果数据
			List<Infobox> list = new ArrayList<Infobox>();
			// The list is attached to the result before any box is added. If a later step fails
			// and setExceptionResult marks the result as an error, the boxes already appended are
			// still in the result.
			result.setData(list);

			// 待办事宜
			try {
				// Each section gets a fresh box carrying the current access token and tenant id.
				// Both are read here on the request thread, before any work is handed to another
				// thread.
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				pending(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 已办任务
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				handled(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 已办结事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				completed(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 转办与代理事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				delegate(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 新建流程
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				newProcess(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 我的请求
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myRequest(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 我的办结
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myCompleted(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 我的草稿
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myDraft(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Work starts only after every box has been queued. start runs the queued tasks and
			// waitForTasks blocks until they end, so the dataText values are settled before the
			// result returns.
			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				// Every wrapped worker collected by the helpers is passed in one call, under the
				// configured timeout.
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[] {}));
			}
		} catch (Exception e) {
			// Only failures outside the per-section try blocks reach this catch, such as reading
			// the properties or the executor's start and wait.
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		} finally {
			workerWrappers = null;
			executorService = null;
			executor = null;
		}
		return result;
	}

	/**
	 * Mobile variant with eight boxes in this order: pending, handled, completed, request, new
	 * process, draft, revoke, delegate. Compared with findDashboard, the pending box sums six
	 * pending types through pendingMobile, the my-completed box is left out and a revoke box is
	 * added. The mode handling, the per-section catching and the launch step are otherwise the
	 * same, with "DashboardMobile" as the task-name prefix.
	 */
	@ApiOperation(value = "流程仪表盘-移动端", notes = "流程仪表盘-移动端")
	public APIResult<List<Infobox>> findDashboardMobile() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		MultiTaskExecutor executor = null;
		ExecutorService executorService = null;
		List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>();
		try {
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);
			String name = "DashboardMobile";

			executorService = MultiTaskExcutorUtil.getDefaultExcutorService(8);
			executor = new MultiTaskExecutor(name, executorService);

			// 结果数据
			List<Infobox> list = new ArrayList<Infobox>();
			result.setData(list);

			// 待办事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
                // Uses the mobile pending helper. In inline mode its figure is the total from
                // transferPendingMobile, not the single pendingCount figure.
                pendingMobile(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 已办任务
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
                handled(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 已办结事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
                completed(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 我的请求
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
                myRequest(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 新建流程
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
                newProcess(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 我的草稿
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
                myDraft(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 任务撤销 任务数-1表示不显示数字
			try {
				// The revoke box keeps "-1" until its count arrives; -1 tells the front end not to
				// show a number.
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
                myRevoke(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 转办与代理事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
                delegate(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Same launch rule as findDashboard: nothing runs on the executor or the Async library
			// until all eight boxes are queued.
			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[] {}));
			}
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		} finally {
			workerWrappers = null;
			executorService = null;
			executor = null;
		}
		return result;
	}

	/**
	 * The box helpers share one pattern. Each sets a fixed icon, color, localized title, url and
	 * alias, puts "-1" in dataText and appends the box to the shared list. It then dispatches by
	 * mode: the executor gets a named runner, the Async path gets a WorkerWrapper whose worker and
	 * callback are the same DashboardWorker, and the inline path calls the matching public get
	 * method, here getMyRevoke.
	 */
	private void myRevoke(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-pencil-square-o");
		infobox.setColor("yellow-crusta");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.myRevoke"));
		infobox.setUrl("myRevoke");
		infobox.setAlias("myRevoke");
		// "-1" is the placeholder meaning no number is shown. The count step overwrites it only on
		// success.
		infobox.setDataText("-1");
		// Appending before dispatch keeps the list order independent of when counts finish. The
		// box is returned even if its count later fails.
		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			// The task name is the prefix plus the url, for example "DashboardMobile.myRevoke".
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new RevokeRunner(this, infobox));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new RevokeFunction(this);
			// The entity pairs the count function with the box, so the worker receives both
			// through its single parameter.
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			// The raw Builder makes this assignment unchecked, hence the suppression.
			@SuppressWarnings("unchecked")
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			// Inline mode: the count runs on the request thread, and an exception escapes to the
			// caller's per-section catch, which logs it.
			this.getMyRevoke(infobox);
		}
	}

	/**
	 * Draft box, counted inline through getMyDrafts. Its url is "myDrafts" while its alias is
	 * "myDraft".
	 */
	private void myDraft(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-pencil-square-o");
		infobox.setColor("yellow-crusta");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.myDraft"));
		// Task names come from the url, so this box's task is "<prefix>.myDrafts", not the alias.
		infobox.setUrl("myDrafts");
		infobox.setAlias("myDraft");
		infobox.setDataText("-1");
		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new DraftsRunner(this, infobox));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new DraftsFunction(this);
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			@SuppressWarnings("unchecked")
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			this.getMyDrafts(infobox);
		}
	}

	/**
	 * Completed-by-me box. Besides the usual fields it sets stat type and stat status to 2 and a
	 * percent string as statData. It is counted inline through getMyCompleted.
	 */
	private void myCompleted(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-check-square-o");
		infobox.setColor("grey-steel");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.myCompleted"));
		infobox.setStatType(2);
		infobox.setStatStatus(2);
		infobox.setStatData(StringUtil.build((int) (Math.random() * 100), "%"));
		infobox.setUrl("myCompleted");
		infobox.setAlias("myCompleted");
		infobox.setDataText("-1");
		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new CompletedRunner(this, infobox));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new CompletedFunction(this);
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			this.getMyCompleted(infobox);
		}
	}

	/**
	 * Request box, counted inline through getMyRequest, which calls this class's myRequestCount.
	 */
	private void myRequest(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list,
						   Infobox infobox) {
		infobox.setIcon("ibps-icon-hand-o-up");
		infobox.setColor("blue-madison");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.myRequest"));
		infobox.setUrl("myRequest");
		infobox.setAlias("myRequest");
		infobox.setDataText("-1");
		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new RequestRunner(this, infobox));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new RequestFunction(this);
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			this.getMyRequest(infobox);
		}
	}

	/**
	 * New-process box. Unlike the other styled helpers it sets the access token again from the
	 * context before appending. Its inline count comes from getNewProcess and therefore follows
	 * the startable-definition rules of processNewCount.
	 */
	private void newProcess(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list,
							Infobox infobox) {
		infobox.setIcon("ibps-icon-file-o");
		infobox.setColor("green-meadow");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.newProcess"));
		infobox.setUrl("newProcess");
		infobox.setAlias("newProcess");
		infobox.setDataText("-1");
        infobox.setAccessToken(ContextUtil.getCurrentAccessToken());
		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new NewProccessRunner(this, infobox));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new NewProccessFunction(this);
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			this.getNewProcess(infobox);
		}
	}

	/**
	 * Transfer and agency box, with url "delegateMatters" and alias "taskChange". Its inline count
	 * from getDelegateMatters adds the shift and assignee pending counts.
	 */
	private void delegate(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-share");
		infobox.setColor("red-pink");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.delegate"));
		infobox.setUrl("delegateMatters");
		infobox.setAlias("taskChange");
		infobox.setDataText("-1");
		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new DelegateMattersRunner(this, infobox));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new DelegateMattersFunction(this);
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			this.getDelegateMatters(infobox);
		}
	}

	/**
	 * Completed-matters box. Inline counting goes through getCompletedMatters, which asks the
	 * received service for handled items with end=true.
	 */
	private void completed(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-check");
		infobox.setColor("green");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.completed"));
		infobox.setUrl("completedMatters");
		infobox.setAlias("completed");
		infobox.setDataText("-1");
		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new CompletedMattersRunner(this, infobox));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new CompletedMattersFunction(this);
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			this.getCompletedMatters(infobox);
		}
	}

	/**
	 * Handled-tasks box. Like myCompleted it also sets stat fields, here type and status 1, before
	 * the usual steps; inline counting uses getHandledTasks.
	 */
	private void handled(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-flag");
		infobox.setColor("red");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.handled"));
		infobox.setStatType(1);
		infobox.setStatStatus(1);
		infobox.setStatData(StringUtil.build((int) (Math.random() * 100), "%"));
		infobox.setUrl("handledTasks");
		infobox.setAlias("handled");
		infobox.setDataText("-1");
		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new HandledRunner(this, infobox));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new HandledFunction(this);
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			@SuppressWarnings("unchecked")
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			this.getHandledTasks(infobox);
		}
	}

	/**
	 * Pending box for the desktop dashboard, showing the single figure returned by the received
	 * service's pendingCount.
	 */
	private void pending(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-comments");
		infobox.setColor("blue");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.pending"));
		infobox.setUrl("pendingMatters");
		infobox.setAlias("pending");
		infobox.setDataText("-1");

		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new PenddingMattersRunner(this, infobox));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new PenddingMattersFunction(this);
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			@SuppressWarnings("unchecked")
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			this.getPendingMatters(infobox);
		}
	}

	/**
	 * Styled the same way as pending, with the same url and alias. It differs only in the mobile
	 * runner, function and inline method, which total six pending types.
	 */
	private void pendingMobile(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-comments");
		infobox.setColor("blue");
		infobox.setDataContent(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.pending"));
		infobox.setUrl("pendingMatters");
        infobox.setAlias("pending");
		infobox.setDataText("-1");

		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(StringUtil.build(name, ".", infobox.getUrl()), new PenddingMattersMobileRunner(this, infobox));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new PenddingMattersMobileFunction(this);
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			@SuppressWarnings("unchecked")
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			this.getPendingMattersMobile(infobox);
		}
	}

	/**
	 * Used by findDashboardPending, whose caller has already styled the box through the Infobox
	 * constructor. The helper only refreshes the access token, appends the box and dispatches with
	 * the pending type, which the runner, the function and the inline getPendingCount all receive.
	 */
	private void pendingCount(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers, List<Infobox> list, Infobox infobox, String type) {
        infobox.setAccessToken(ContextUtil.getCurrentAccessToken());
		list.add(infobox);
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			// The type is part of the task name because six boxes share the url "pendingItems".
			// employee gives "Dashboard-pending.employee.pendingItems" and org gives
			// "Dashboard-pending.org.pendingItems", so every task keeps a distinct name.
			executor.addTask(StringUtil.build(name, ".", type, ".", infobox.getUrl()), new PenddingCountRunner(this,
					infobox, type));
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new PenddingCountFunction(this, type);
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder()
					.worker(worker).callback(worker).param(entity).build();
			workerWrappers.add(workerWrapper);
		} else {
			this.getPendingCount(infobox, type);
		}
	}

	/**
	 * Fills the revoke box from myRevokeCount. On success with data, the box shows the number.
	 * Otherwise the cause goes into the box message and a NotRequiredI18nException carrying the
	 * result's state and cause is thrown, leaving dataText at its placeholder. The get methods
	 * below keep this contract unless noted.
	 */
	public void getMyRevoke(Infobox infobox) {
		// -1表示不显示条数
		int count = -1;
		// An empty APIRequest, so the count uses no extra conditions from the request.
		APIRequest request = new APIRequest();
		APIResult<Integer> revokeResult = this.myRevokeCount(request);
		// isNotEmpty rejects a successful result whose data is null, which would otherwise fail
		// when unboxed into the int.
		if (revokeResult.isSuccess() && BeanUtils.isNotEmpty(revokeResult.getData())) {
			count = revokeResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(revokeResult.getCause());
			throw new NotRequiredI18nException(revokeResult.getState(), revokeResult.getCause());
		}
	}

	/**
	 * Same contract as getMyRevoke, counting through myDraftCount.
	 */
	public void getMyDrafts(Infobox infobox) {
		// -1表示不显示条数
		int count = -1;
		APIRequest request = new APIRequest();
		APIResult<Integer> draftResult = this.myDraftCount(request);
		if (draftResult.isSuccess() && BeanUtils.isNotEmpty(draftResult.getData())) {
			count = draftResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(draftResult.getCause());
			throw new NotRequiredI18nException(draftResult.getState(), draftResult.getCause());
		}
	}

	/**
	 * Same contract, but the count comes from the received service's completedCount, not from the
	 * history repository that the myCompleted list reads.
	 */
	public void getMyCompleted(Infobox infobox) {
		// -1表示不显示条数
		int count = -1;
		APIRequest request = new APIRequest();
		APIResult<Integer> completedResult = this.bpmReceivedService.completedCount(request);
		if (completedResult.isSuccess() && BeanUtils.isNotEmpty(completedResult.getData())) {
			count = completedResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(completedResult.getCause());
			throw new NotRequiredI18nException(completedResult.getState(), completedResult.getCause());
		}
	}

	/**
	 * Same contract, counting through myRequestCount for the current user.
	 */
	public void getMyRequest(Infobox infobox) {
		// -1表示不显示条数
		int count = -1;
		APIRequest request = new APIRequest();
		APIResult<Integer> requestResult = this.myRequestCount(request);
		if (requestResult.isSuccess() && BeanUtils.isNotEmpty(requestResult.getData())) {
			count = requestResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(requestResult.getCause());
			throw new NotRequiredI18nException(requestResult.getState(), requestResult.getCause());
		}
	}

	/**
	 * Same contract, counting through processNewCount, so the register.enabled rule on super users
	 * applies here too.
	 */
	public void getNewProcess(Infobox infobox) {
		// -1表示不显示条数
		int count = -1;
		APIRequest request = new APIRequest();
		APIResult<Integer> processNewResult = this.processNewCount(request);
		if (processNewResult.isSuccess() && BeanUtils.isNotEmpty(processNewResult.getData())) {
			count = processNewResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(processNewResult.getCause());
			throw new NotRequiredI18nException(processNewResult.getState(), processNewResult.getCause());
		}
	}

	/**
	 * Adds two pending counts, shift first, then assignee. A failure in either throws before the
	 * box text is written, so the box shows a number only when both succeed. For example, shift 3
	 * and assignee 2 give "5".
	 */
	public void getDelegateMatters(Infobox infobox) {
		// -1表示不显示条数
		int count = -1;

		APIResult<Integer> changeResult = this.getPendingCountByType("shift");
		if (changeResult.isSuccess() && BeanUtils.isNotEmpty(changeResult.getData())) {
			count = changeResult.getData();
		} else {
			infobox.setMessage(changeResult.getCause());
			throw new NotRequiredI18nException(changeResult.getState(), changeResult.getCause());
		}
		APIResult<Integer> assigneeResult = this.getPendingCountByType("assignee");
		if (assigneeResult.isSuccess() && BeanUtils.isNotEmpty(assigneeResult.getData())) {
			// Reached only when the shift count itself came back as -1. The sum then starts from
			// 0, so shift -1 and assignee 4 give "4" rather than "3".
			if (-1 == count) {
				count = 0;
			}
			count += assigneeResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(assigneeResult.getCause());
			throw new NotRequiredI18nException(assigneeResult.getState(), assigneeResult.getCause());
		}
	}

	/**
	 * Same contract, counting through the received service's handledEndCount with end=true.
	 */
	public void getCompletedMatters(Infobox infobox) {
		// -1表示不显示条数
		int count = -1;
		APIRequest request = new APIRequest();
		// StringUtil.build(true) passes the flag as a string parameter named end.
		request.addParameters("end", StringUtil.build(true));
		APIResult<Integer> handledResult = this.bpmReceivedService.handledEndCount(request);
		if (handledResult.isSuccess() && BeanUtils.isNotEmpty(handledResult.getData())) {
			count = handledResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(handledResult.getCause());
			throw new NotRequiredI18nException(handledResult.getState(), handledResult.getCause());
		}
	}

	/**
	 * Same as getCompletedMatters, also with end=true, but counts through handledTaskCount.
	 */
	public void getHandledTasks(Infobox infobox) {
		// -1表示不显示条数
		int count = -1;
		APIRequest request = new APIRequest();
		request.addParameters("end", StringUtil.build(true));
		APIResult<Integer> handledResult = this.bpmReceivedService.handledTaskCount(request);
		if (handledResult.isSuccess() && BeanUtils.isNotEmpty(handledResult.getData())) {
			count = handledResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(handledResult.getCause());
			throw new NotRequiredI18nException(handledResult.getState(), handledResult.getCause());
		}
	}

	/**
	 * Same contract, counting through the received service's pendingCount with an empty request.
	 */
	public void getPendingMatters(Infobox infobox) {
		// -1表示不显示条数
		int count = -1;
		APIRequest request = new APIRequest();
		APIResult<Integer> taskResult = this.bpmReceivedService.pendingCount(request);
		if (taskResult.isSuccess() && BeanUtils.isNotEmpty(taskResult.getData())) {
			count = taskResult.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(taskResult.getCause());
			throw new NotRequiredI18nException(taskResult.getState(), taskResult.getCause());
		}
	}

	/**
	 * Never throws for count failures, because transferPendingMobile catches each type separately.
	 * The box therefore always ends with a number of 0 or more, never "-1".
	 */
	public void getPendingMattersMobile(Infobox infobox) {
        int count = transferPendingMobile();
        infobox.setDataText(StringUtil.build(count));
	}
    /**
     * Adds six pending counts: employee, org, orgManager, role, position and group. Shift and
     * assignee are not included. Each count goes through getPendingCount on a throwaway box. A
     * type that throws is logged and adds nothing, and a negative count adds 0. Example: employee
     * 4, org failing, orgManager -1, role 2, position 0 and group 1 give 7.
     */
    private int transferPendingMobile() {
        int result = 0;
        //-----------------所属用户 待办事件--------------------
        try {
            // This box only receives dataText from getPendingCount; its styling values are never
            // returned.
            Infobox infobox = new Infobox("ibps-icon-file-o",
                    "orange2", "所属用户待办事宜", "pendingItems","pendingItems", "-1");
            this.getPendingCount(infobox, "employee");
            // Reached only when getPendingCount did not throw, so dataText holds the count it just
            // wrote and parses back to an int.
            int cnt = Integer.valueOf(infobox.getDataText());
            // Negative counts are clamped to 0, so a -1 from one type cannot lower the total.
            result = result + (cnt>=0?cnt:0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        //-----------------所属组织 待办事件--------------------
        try {
            Infobox infobox = new Infobox("ibps-icon-file-o",
                    "light-brown", "所属组织待办事宜", "pendingItems","pendingItems", "-1");
            this.getPendingCount(infobox, "org");
            int cnt = Integer.valueOf(infobox.getDataText());
            result = result + (cnt>=0?cnt:0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        //------------------所属组织负责人 待办事件----------------
        try {
            Infobox infobox = new Infobox("ibps-icon-file-o",
                    "yellow-crusta", "所属组织负责人待办事宜", "pendingItems","pendingItems", "-1");
            this.getPendingCount(infobox, "orgManager");
            int cnt = Integer.valueOf(infobox.getDataText());
            result = result + (cnt>=0?cnt:0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        //--------------------所属角色 待办事件------------------
        try {
            Infobox infobox = new Infobox("ibps-icon-file-o",
                    "orange", "所属角色待办事宜", "pendingItems","pendingItems", "-1");
            this.getPendingCount(infobox, "role");
            int cnt = Integer.valueOf(infobox.getDataText());
            result = result + (cnt>=0?cnt:0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        //-------------------所属岗位 待办事件--------------------
        try {
            Infobox infobox = new Infobox("ibps-icon-file-o",
                    "green-meadow", "所属岗位待办事宜", "pendingItems","pendingItems", "-1");
            this.getPendingCount(infobox, "position");
            int cnt = Integer.valueOf(infobox.getDataText());
            result = result + (cnt>=0?cnt:0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        //-------------------所属用户组 待办事件---------------------
        try {
            Infobox infobox = new Infobox("ibps-icon-file-o",
                    "green", "所属用户组待办事宜", "pendingItems","pendingItems", "-1");
            this.getPendingCount(infobox, "group");
            int cnt = Integer.valueOf(infobox.getDataText());
            result = result + (cnt>=0?cnt:0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

	/**
	 * Counts process definitions the current user may start: main versions only, deployed status,
	 * and rightType=start passed as a parameter. When register.enabled is true the super-user flag
	 * stays false, so even a super user is counted through the ordinary rights path. Otherwise
	 * ContextUtil.isSuper decides.
	 */
	@ApiOperation(value = "新建流程列表统计", notes = "新建流程列表统计")
	public APIResult<Integer> processNewCount(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			boolean isSuper = false;
			// Boolean.valueOf turns anything other than "true" (any letter case) into false, so a
			// missing or misspelled value leaves the decision to the context.
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}

			// The fixed conditions below are added on top of whatever the request's filter already
			// carries.
			QueryFilter queryFilter = this.getQueryFilter(request);
			queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);
			queryFilter.addFilterWithRealValue("status_", "deploy", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");
			Integer count = this.bpmDefineRepository.queryCount(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			result.setData(count);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}
		return result;
	}

	/**
	 * Page version of processNewCount with the same three conditions, plus countSqlKey=queryCount
	 * for the paging count. Unless skipBuildInternal is present, it marks the user's favorites and
	 * fills type names before wrapping the page.
	 */
	@ApiOperation(value = "新建流程列表", notes = "新建流程列表")
	public APIResult<APIPageList<BpmDefinePo>> processNew(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
		try {
			boolean isSuper = false;
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}

			QueryFilter queryFilter = this.getQueryFilter(request);
			queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);
			queryFilter.addFilterWithRealValue("status_", "deploy", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");
			queryFilter.addParamsFilter("countSqlKey", "queryCount");

			// The for-update flag wraps only the query. The finally clears it even when the query
			// throws, so it never stays set for later calls on this repository.
			this.bpmDefineRepository.setForUpdate();
			List<BpmDefinePo> list;
			try {
				list = this.bpmDefineRepository.query(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			} finally {
				this.bpmDefineRepository.removeForUpdate();
			}
			// Only the presence of the key is checked; any value skips the favorites marking and
			// the type names.
			if (!request.containParameterKey("skipBuildInternal")) {
				this.bpmDefineRepository.loadFavorites(list, ContextUtil.getCurrentUserId());
				// 设置类型名称
				this.setTypeName(list);
			}
			APIPageList<BpmDefinePo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}
		return result;
	}

	/**
	 * Returns the first page of 20 as a plain list. A failed or empty page yields an empty list,
	 * and the cause from processNew is dropped, so this result never carries processNew's error.
	 */
	@ApiOperation(value = "新建流程列表", notes = "新建流程列表")
	public APIResult<List<BpmDefinePo>> processNew2() {
		APIResult<List<BpmDefinePo>> result = new APIResult<List<BpmDefinePo>>();
		APIResult<APIPageList<BpmDefinePo>> page = processNew(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmDefinePo>());
		}
		return result;
	}

	/**
	 * Fills type names with one typeService.get call per row that has a type id, repeated for rows
	 * sharing a type: 20 rows of one type make 20 calls. A failed lookup is logged at warn and
	 * leaves the name unset; so does a successful lookup with no data.
	 */
	private void setTypeName(List<BpmDefinePo> list) {
		if (BeanUtils.isEmpty(list)) {
			return;
		}
		APIResult<TypePo> result = null;
		for (BpmDefinePo po : list) {
			if (BeanUtils.isNotEmpty(po.getTypeId())) {
				result = this.typeService.get(po.getTypeId());
				if (result.isSuccess()) {
					if (BeanUtils.isNotEmpty(result.getData())) {
						po.setTypeName(result.getData().getName());
					}
				} else {
					logger.warn("{}", result.getCause());
				}
			}
		}
	}

	/**
	 * Pages the user's favorited startable definitions under the same three conditions as
	 * processNew. Unless skipBuildInternal is present, it fills type names but does not call
	 * loadFavorites, since the flag is set directly below.
	 */
	@ApiOperation(value = "流程收藏列表", notes = "流程收藏列表")
	public APIResult<APIPageList<BpmDefinePo>> favorited(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
		try {
			boolean isSuper = false;
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}

			QueryFilter queryFilter = this.getQueryFilter(request);
			queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);
			queryFilter.addFilterWithRealValue("status_", "deploy", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");

			this.bpmDefineRepository.setForUpdate();
			List<BpmDefinePo> list;
			try {
				list = this.bpmDefineRepository.queryByFavorites(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			} finally {
				this.bpmDefineRepository.removeForUpdate();
			}
			// Every row comes from the favorites query, so the flag is set on all of them without
			// checking.
			for (BpmDefinePo bpmDefinePo : list) {
				bpmDefinePo.setFavorites(true);
			}

			if (!request.containParameterKey("skipBuildInternal")) {
				this.setTypeName(list);
			}
			APIPageList<BpmDefinePo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}
		return result;
	}

	/**
	 * Runs the same favorites query as favorited, but returns a single Favorites entry keyed "bpm"
	 * with url "favorites" holding the whole list, with no page wrapper.
	 */
	@ApiOperation(value = "流程收藏列表", notes = "流程收藏列表")
	public APIResult<List<Favorites>> favoritedNew(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<List<Favorites>> result = new APIResult<List<Favorites>>();
		try {
			boolean isSuper = false;
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}

			QueryFilter queryFilter = this.getQueryFilter(request);
			queryFilter.addFilterWithRealValue("is_main_", "Y", "Y", QueryOP.EQUAL);
			queryFilter.addFilterWithRealValue("status_", "deploy", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");

			this.bpmDefineRepository.setForUpdate();
			List<BpmDefinePo> list;
			try {
				list = this.bpmDefineRepository.queryByFavorites(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			} finally {
				this.bpmDefineRepository.removeForUpdate();
			}
			for (BpmDefinePo bpmDefinePo : list) {
				bpmDefinePo.setFavorites(true);
			}

			if (!request.containParameterKey("skipBuildInternal")) {
				this.setTypeName(list);
			}
			List<Favorites> resultFavorites = new ArrayList<Favorites>();
			Favorites bpmFavorites = new Favorites();
			bpmFavorites.setKey("bpm");
			bpmFavorites.setUrl("favorites");
			bpmFavorites.setData(list);
			resultFavorites.add(bpmFavorites);
			result.setData(resultFavorites);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}
		return result;
	}

	/**
	 * Fixed first page of 20 for the parameterless variant, passed through favoritedNew.
	 */
	@ApiOperation(value = "流程收藏列表", notes = "流程收藏列表(get请求方式)")
	public APIResult<List<Favorites>> favoritedNew2() {
		return favoritedNew(new APIRequest(1, 20));
	}

	/**
	 * Counts the instances the current user requested, narrowed by the filters in the request.
	 */
	@ApiOperation(value = "我的请求列表统计", notes = "我的请求列表统计")
	public APIResult<Integer> myRequestCount(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();

		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			Integer count = this.bpmInstRepository.queryRequestCount(userId, queryFilter);
			result.setData(count);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}

		return result;
	}

	/**
	 * Pages the current user's requests. BpmInstBuilder.build runs unless skipBuildInternal is
	 * present, and definition icons are set in every case.
	 */
	@ApiOperation(value = "我的请求列表", notes = "我的请求列表")
	public APIResult<APIPageList<BpmInstPo>> myRequest(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();

		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			// The for-update flag is set only around queryRequest.
			this.bpmInstRepository.setForUpdate();
			List<BpmInstPo> list = this.bpmInstRepository.queryRequest(userId, queryFilter);
			this.bpmInstRepository.removeForUpdate();

			if (!request.containParameterKey("skipBuildInternal")) {
				BpmInstBuilder.build(list);
			}

			// Icons are filled even when skipBuildInternal is given, because this step sits
			// outside that check.
			this.setBpmInstIconMessage(list);

			APIPageList<BpmInstPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}

		return result;
	}

	/**
	 * First page of 20 as a plain list. Failure or an empty page gives an empty list with no error
	 * state.
	 */
	@ApiOperation(value = "我的请求列表", notes = "我的请求列表")
	public APIResult<List<BpmInstPo>> myRequest2() {
		APIResult<List<BpmInstPo>> result = new APIResult<List<BpmInstPo>>();
		APIResult<APIPageList<BpmInstPo>> page = myRequest(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			result.setData(new ArrayList<BpmInstPo>());
		}
		return result;
	}

	/**
	 * Pages completed instances from the history repository. transFromHis converts the rows into
	 * instance objects so the icon lookup and the page shape match the other instance lists.
	 */
	@ApiOperation(value = "我的办结列表", notes = "我的办结列表")
	public APIResult<APIPageList<BpmInstPo>> myCompleted(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			List<BpmInstHisPo> hisList = this.bpmInstHisRepository.queryCompleted(userId, queryFilter);
			List<BpmInstPo> list = this.bpmInstRepository.transFromHis(hisList);
			this.setBpmInstIconMessage(list);
			APIPageList<BpmInstPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}
		return result;
	}

	/**
	 * Counts the current user's drafts with the filters from the request.
	 */
	@ApiOperation(value = "我的草稿列表统计", notes = "我的草稿列表统计")
	public APIResult<Integer> myDraftCount(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			Integer count = this.bpmInstRepository.queryDraftsCount(userId, queryFilter);
			result.setData(count);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}
		return result;
	}

	/**
	 * Pages the current user's drafts and fills their definition icons. Unlike myRequest there is
	 * no build step and no skipBuildInternal check.
	 */
	@ApiOperation(value = "我的草稿列表", notes = "我的草稿列表")
	public APIResult<APIPageList<BpmInstPo>> myDraft(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			List<BpmInstPo> list = this.bpmInstRepository.queryDrafts(userId, queryFilter);
			this.setBpmInstIconMessage(list);
			APIPageList<BpmInstPo> apiPageList = this.getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}
		return result;
	}

	/**
	 * Counts revocable items by loading the full list and taking its size. The skip-internal flag
	 * is set only around that query and cleared in the finally even when the query throws.
	 */
	@ApiOperation(value = "我的撤销列表统计", notes = "我的撤销列表统计")
	public APIResult<Integer> myRevokeCount(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			bpmInstRepository.setSkipInternal();
			List<BpmInstPo> list;
			try {
				list = this.bpmInstRepository.queryRevokeIncludeSign(userId, queryFilter);
			} finally {
				bpmInstRepository.removeSkipInternal();
			}
			// Three rows give 3; a null list gives 0 rather than an error.
			result.setData(list == null ? 0 : list.size());
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}
		return result;
	}

	/**
	 * Deletes all given draft ids in one deleteByIds call. The localized success message is set
	 * only after the call returns; on failure no message is set and the BPMN error state is
	 * recorded instead.
	 */
	@ApiOperation(value = "删除草稿", notes = "删除草稿", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> removeDraft(
			@ApiParam(name = "ids", value = "流程草稿id数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			this.bpmInst.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.office.provider.BpmInitiatedProvider.removeDraft"));
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}
		return result;
	}

	/**
	 * Six-box dashboard in this order: new process, handled, completed, request, my completed,
	 * draft. It has no pending or delegate box and uses "Dashboard-bpmn" as the task prefix.
	 * Otherwise it matches findDashboard.
	 */
	@ApiOperation(value = "流程仪表盘(新)", notes = "流程仪表盘(新)")
	public APIResult<List<Infobox>> findDashboardBpmn() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		MultiTaskExecutor executor = null;
		ExecutorService executorService = null;
		List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>();
		try {
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);
			String name = "Dashboard-bpmn";

			executorService = MultiTaskExcutorUtil.getDefaultExcutorService(8);
			executor = new MultiTaskExecutor(name, executorService);

			// 结果数据
			List<Infobox> list = new ArrayList<Infobox>();
			result.setData(list);

			// 新建流程
			try {
                // The token and tenant are captured per box here, before any work is handed to
                // another thread.
                Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				newProcess(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 已办任务
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				handled(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 已办结事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				completed(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 我的请求
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myRequest(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 我的办结
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myCompleted(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 我的草稿
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId());
				myDraft(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Same launch rule as the other dashboards: all six boxes are queued before anything
			// runs.
			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[] {}));
			}

		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} finally {
			workerWrappers = null;
			executorService = null;
			executor = null;
		}
		return result;
	}

	/**
	 * Pending dashboard of eight boxes, each styled through the Infobox constructor and handed to
	 * pendingCount with its type. The shift and assignee boxes use their own urls, pendingShift
	 * and pendingAssignee. The other six share pendingItems and are told apart only by the type in
	 * their task names.
	 */
	@ApiOperation(value = "流程仪表盘(待办)", notes = "流程仪表盘(待办)")
	public APIResult<List<Infobox>> findDashboardPending() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		MultiTaskExecutor executor = null;
		ExecutorService executorService = null;
		List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>();
		try {
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);
			String name = "Dashboard-pending";

			executorService = MultiTaskExcutorUtil.getDefaultExcutorService(8);
			executor = new MultiTaskExecutor(name, executorService);

			// 结果数据
			List<Infobox> list = new ArrayList<Infobox>();
			result.setData(list);

			// 用户待办事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "orange2", "所属用户待办事宜", "pendingItems",
						"pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "employee");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 组织待办事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "light-brown", "所属组织待办事宜", "pendingItems",
						"pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "org");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 组织负责人待办事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "yellow-crusta",
						"所属组织负责人待办事宜", "pendingItems", "pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "orgManager");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 转办事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "blue-madison", "转办事宜",
						"pendingShift", "pendingShift", "-1");
				// Shift is listed fourth here, between orgManager and role, and the list keeps
				// this order in the result.
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "shift");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 角色待办事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "orange", "所属角色待办事宜", "pendingItems",
						"pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "role");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 岗位待办事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "green-meadow", "所属岗位待办事宜",
						"pendingItems", "pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "position");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 用户组待办事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "green", "所属用户组待办事宜",
						"pendingItems", "pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "group");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 代理事宜
			try {
				Infobox infobox = new Infobox(ContextUtil.getCurrentAccessToken(), TenantContext.getCurrentTenantId(), "ibps-icon-file-o", "blue", "代理事宜",
						"pendingAssignee", "pendingAssignee", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "assignee");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Nothing runs until all eight boxes are queued. In executor mode waitForTasks blocks
			// until every count task ends.
			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[] {}));
			}

		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} finally {
			workerWrappers = null;
			executorService = null;
			executor = null;
		}
		return result;
	}

	/**
	 * Wraps the chart string from getJobStats; a failure while building it becomes the BPMN error
	 * state.
	 */
	@ApiOperation(value = "工作统计图", notes = "工作统计图")
	public APIResult<String> jobStats() {
		APIResult<String> result = new APIResult<String>();
		try {
			result.setData(this.getJobStats());
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
					e);
		}
		return result;
	}

	/**
	 * Builds the seven-day chart: one bar series of completed instances and one of requested
	 * instances per day, both stacked on the same axis.
	 */
	private String getJobStats() {
		List<Long> end = new ArrayList<Long>();
		List<Long> running = new ArrayList<Long>();
		// Super users pass null instead of their own id.
		String userId = ContextUtil.isSuper() ? null : ContextUtil.getCurrentUserId();

		List<String> sevenDate = getSevenDate();
		Map<String, Object> requestTemp = new HashMap<String, Object>();
		List<Map<String, Object>> requestIn7Days = this.bpmInstRepository.findRequestIn7Days(userId);
		// Column aliases come back in the case the database reports, so the keys switch to DATE1
		// and NUM when it reports "upper".
		String upperOrLower = DbUtil.getBusinessTableUpperOrLower();
		String dateKey = "date1";
		String numKey = "num";
		if ("upper".equals(upperOrLower)) {
			dateKey = "DATE1";
			numKey = "NUM";
		}
		for (Map<String, Object> row : requestIn7Days) {
			// Rows are keyed by their date text. Lookups below match the MM-dd labels of
			// getSevenDate only if the query returns dates in that same form.
			requestTemp.put((String) row.get(dateKey), row.get(numKey));
		}
		Map<String, Object> completedTemp = new HashMap<String, Object>();
		List<Map<String, Object>> completedIn7Days = this.bpmInstRepository.findCompletedIn7Days(userId);
		for (Map<String, Object> completed : completedIn7Days) {
			completedTemp.put((String) completed.get(dateKey), completed.get(numKey));
		}

		// For each of the seven labels in order, a day with no row or an empty value becomes 0.
		// Present values go through String.valueOf and Long.valueOf, so any numeric type the
		// driver returns is accepted. Rows for two of the days give five zeros and two counts in
		// day order.
		for (String s : sevenDate) {
			end.add(BeanUtils.isNotEmpty(completedTemp.get(s))
					? Long.valueOf(String.valueOf(completedTemp.get(s)))
					: 0L);
			running.add(BeanUtils.isNotEmpty(requestTemp.get(s)) ? Long.valueOf(String.valueOf(requestTemp.get(s)))
					: 0L);
		}
		// Produces a chart option in JavaScript object-literal form, with single quotes and
		// unquoted keys, so it is not strict JSON. The x axis gets the date labels serialized by
		// JacksonUtil; the completed and requested lists are handed to StringUtil.build as
		// objects.
		return StringUtil.build(new Object[] { "{", "  legend: {},", "  toolbox: {", "    feature: {",
				"      saveAsImage: {},", "    },", "    right: '5%'", "  },", "  tooltip: {", "    feature: {",
				"    },", "    right: '5%'", "  },", "  xAxis: [", "    {", "      type: 'category',", "      data: ",
				JacksonUtil.toJsonString(sevenDate), "    }", "  ],", "  yAxis: {", "    type: 'value'", "  },",
				"  series: [", "    {", "      name: '已完成',", "      type: 'bar',", "      stack: 'Ad',",
				"      itemStyle: {", "        color: 'rgba(5, 106, 156, 1)'", "      },", "      data: ", end, "    },",
				"    {", "      name: '未完成',", "      type: 'bar',", "      stack: 'Ad',", "      itemStyle: {",
				"        color: 'rgba(82, 190, 244, 1)'", "      },", "      data: ", running, "    }", "  ]", "}"

		});
	}

	/**
	 * Returns seven MM-dd labels for today and the six days before it, oldest first. i runs from 6
	 * down to 0, and each step subtracts i days from the current time. The labels carry no year.
	 */
	private static List<String> getSevenDate() {
		List<String> dateList = new ArrayList<String>();
		// A new formatter is created per call; SimpleDateFormat is not thread-safe, so a local
		// instance avoids sharing one across dashboard threads.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		for (int i = 6; i >= 0; i--) {
			Date date = DateUtils.addDays(new Date(), (-i));
			dateList.add(sdf.format(date));
		}
		return dateList;
	}

	/**
	 * Same contract as the other get methods for one pending type, chosen through
	 * getPendingCountByType.
	 */
	public void getPendingCount(Infobox infobox, String type) {
		// -1表示不显示条数
		int count = -1;
		APIResult<Integer> result = this.getPendingCountByType(type);
		if (result.isSuccess() && BeanUtils.isNotEmpty(result.getData())) {
			count = result.getData();
			infobox.setDataText(StringUtil.build(count));
		} else {
			infobox.setMessage(result.getCause());
			throw new NotRequiredI18nException(result.getState(), result.getCause());
		}
	}

	/**
	 * Maps a type string to the received service's matching count, always with an empty request.
	 * An unknown type returns the new APIResult with no data set, so getPendingCount takes its
	 * error branch.
	 */
	private APIResult<Integer> getPendingCountByType(String type) {
		APIRequest request = new APIRequest();
		APIResult<Integer> result = new APIResult<Integer>();

		switch (type) {
		case "employee":
			result = this.bpmReceivedService.pending4UserCount(request);
			break;
		case "org":
			result = this.bpmReceivedService.pending4OrgCount(request);
			break;
		case "orgManager":
			result = this.bpmReceivedService.pending4OrgManagerCount(request);
			break;
		case "role":
			result = this.bpmReceivedService.pending4RoleCount(request);
			break;
		case "position":
			result = this.bpmReceivedService.pending4PositionCount(request);
			break;
		case "group":
			result = this.bpmReceivedService.pending4GroupCount(request);
			break;
		// 代理事宜
		case "assignee":
			result = this.bpmReceivedService.pending4AssigneeCount(request);
			break;
		// 转办事宜
		case "shift":
			result = this.bpmReceivedService.pending4ShiftCount(request);
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * Collects distinct process definition ids in a set and fetches them in one batched lookup.
	 * Five instances spread over two definitions produce one call with two ids. Instances whose
	 * definition is missing from the returned map keep their existing icon and background color.
	 */
	private void setBpmInstIconMessage(List<BpmInstPo> list) {
		Set<String> procDefIds = new HashSet<String>();
		for (BpmInstPo bpmInstPo : list) {
			procDefIds.add(bpmInstPo.getProcDefId());
		}
		Map<String, BpmDefinePo> bpmDefinePoMap = this.bpmDefineRepository
				.findBpmDefineMessageByIds(new ArrayList<String>(procDefIds));

		for (BpmInstPo bpmInstPo : list) {
			BpmDefinePo bpmDefinePo = bpmDefinePoMap.get(bpmInstPo.getProcDefId());
			if (BeanUtils.isNotEmpty(bpmDefinePo)) {
				bpmInstPo.setIcon(bpmDefinePo.getIcon());
				bpmInstPo.setIconBgColor(bpmDefinePo.getIconBgColor());
			}
		}
	}

}
