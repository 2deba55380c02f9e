/*
 * Sets up a recurring job that clears process instance history once a day, at a configured hour,
 * when enabled by configuration. clear reads the on/off flag, the interval and the hour from the
 * Environment. It then builds a Function holding the work and hands it to a scheduled executor
 * that repeats it every interval minutes. Each run passes a uniqueness check across machines and
 * an hour check, then clears the default data source. With tenancy enabled, it then clears each
 * passed tenant in turn, switching the forced tenant and data source for each and restoring them
 * afterwards.
 */
package com.lc.ibps.utils;

import cn.hutool.core.date.DateUtil;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.domain.BpmInstHis;
import com.lc.ibps.cloud.utils.ScheduledUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class BpmClearUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmClearUtil.class);
	
    // 是否开启
    private static final String OPEN = "auto.clear.bpm.open";
    // 间隔时间: 分钟
    private static final String INTERVAL = "auto.clear.bpm.interval";
    // 几时执行
    private static final String HOUR = "auto.clear.bpm.hour";
    
    /**
     * KEY and ACTION identify the uniqueness check, so every machine running this job competes for
     * the same key.
     */
    private static final String KEY = "business.auto.clear.bpm";
    private static final String ACTION = "clear";
    private static final String THREAD_GROUP_NAME = "auto-clear-bpm";

    /**
     * 清除
     * @param env
     */
    public static void clear(Environment env) {
        // The job is on unless the property is explicitly set to false.
        boolean isOpen = EnvUtil.getProperty(env, OPEN, Boolean.class, true);
        if(isOpen) {
            // The default of 58 minutes is under an hour, so every hour-long window holds at least
            // one run. For example, runs at 01:00 and 01:58 both fall inside hour 1 and both pass
            // the hour check.
            long period = EnvUtil.getProperty(env, INTERVAL, Long.class, 58L);
            // Compared with the 24-hour clock value below, so the default of 1 means from 01:00 to
            // 01:59.
            int hour = EnvUtil.getProperty(env, HOUR, Integer.class, 1);
            /**
             * 具体任务
             */
            Function<Void, Void> execution = new Function<Void, Void>() {
                @SuppressWarnings({ "rawtypes" })
                @Override
                public Void apply(Void t) { 
                    IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
                    try {
                        uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(KEY, ACTION, null, null);
                        /**
                         * 如果已被其它机器执行，则当前机器不执行
                         */
                        HandlerValidationErrors errors = uniqueHandlerValidator.validate(KEY);
                        // Another machine already holding the key makes this run return at once.
                        // The finally block below still runs.
                        if(null != errors && errors.hasError()) {
                            return null;
                        }
                        // The true argument selects the 24-hour clock, so 13:30 gives 13, not 1.
                        int currentHour = DateUtil.hour(new Date(), true);
                        if(currentHour!=hour){
                            return null;
                        }
                        BpmInstHis bpmInstHis = AppUtil.getBean(BpmInstHis.class);
                        // This first pass clears whatever data source is current on the scheduler
                        // thread, before any tenant switch.
                        bpmInstHis.clear();
                        LogUtil.debug(LOGGER, "Clear bpm successful by portal");
                        
                        /**
                         * SAAS时，按租户逐个清除
                         */
                        if(TenantUtil.isTenantEnabled()) {
                            ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
                            // Tenant lookups need an access token on this thread, so it is set
                            // before findAllPassed is called.
                            ContextUtil.setCurrentAccessToken(tenantTokenService.getAccessToken());
                            List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
                            if(BeanUtils.isNotEmpty(allPassed)) {
                                for (Map passed : allPassed) {
                                	importForTenant(passed);
                                }
                            }
                        }
                        
                        LogUtil.debug(LOGGER, "Sync task pendding successful");
                    } catch (Exception e) {
                    	LogUtil.warn(LOGGER, "Clear bpm of {}", e.getMessage());
                    } finally {
                        // Runs on every exit path, including both early returns. The validator is
                        // still null here if its creation threw.
                        HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
                    }
                    return null;
                }
                
                /**
                 * 按租户清除
                 * @param passed
                 */
                private void importForTenant(Map passed) {
                	// A missing id or code becomes an empty string rather than making toString
                	// throw on null.
                	String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
            		String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
                	try {
                		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
                		// The tenant is forced on the context first, then the data source is
                		// switched when an alias was resolved. Otherwise the current data source
                		// stays in use.
                		TenantContext.forceTenantObject(TenantQueryUtil.get(id));
    					if (StringUtil.isNotBlank(dsAlias)) {
    						DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
    					}
                        BpmInstHis bpmInstHis = AppUtil.getBean(BpmInstHis.class);
                        bpmInstHis.clear();
                        LogUtil.debug(LOGGER, "Clear bpm successful by tenant {}", code);
					} catch (Exception ignore) {
						LogUtil.warn(LOGGER, "Clear bpm by tenant {} of {}", code, ignore.getMessage());
					} finally {
						// Runs even when clearing fails, so the next tenant in the loop does not
						// inherit this tenant's data source or forced tenant.
						DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
                		TenantContext.clearForceTenantObject();
					}
                }
            };

            // One thread in the named group; the first run comes after 1 minute, then one every
            // period minutes.
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, THREAD_GROUP_NAME, 1L, period, TimeUnit.MINUTES, execution);
        }

    }
}
