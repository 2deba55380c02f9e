/*
 * Base class for providers. It converts request parameters, sorts and paging into a QueryFilter,
 * wraps lists into page results, and writes exception details into an APIResult. It also reads the
 * current servlet request and response from the thread-bound request context.
 */
package com.lc.ibps.cloud.provider;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.google.common.collect.ImmutableMap;
import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIRequestParameter;
import com.lc.ibps.cloud.entity.APIRequestSorts;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * Provider 基类：请求到查询条件的转换、分页结果的包装、异常结果的填写。
 */
public abstract class GenericProvider {
	/**
	 * Uses getClass, so each subclass logs under its own name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/** Keys Q^COLUMN^OP become column filters; other keys become plain params (and RequestUtil reads them). */
	protected QueryFilter getQueryFilter(List<APIRequestParameter> parameters, List<APIRequestSorts> sorts, DefaultPage page) {
		QueryFilter filter = new QueryFilter();
		if (parameters != null) {
			for (APIRequestParameter p : parameters) {
				String key = p.getKey();
				// A key such as Q^NAME_^SL with value x becomes a filter on NAME_ with operator
				// SL. A key Q^NAME_ with no operator uses S. Q^ keys with null or empty values are
				// skipped entirely.
				if (key != null && key.startsWith("Q^") && p.getValue() != null && !p.getValue().isEmpty()) {
					String[] parts = key.split("\\^");
					filter.addFilter(parts[1], p.getValue(), QueryOP.fromOp(parts.length > 2 ? parts[2] : "S"));
				} else if (key != null && !key.startsWith("Q^")) {
					filter.addParamsFilter(key, p.getValue());
				}
			}
		}
		if (sorts != null) {
			// Sorts are appended to the filter's own list in the order they are given.
			List<FieldSort> list = filter.getFieldSortList();
			for (APIRequestSorts s : sorts) {
				list.add(new DefaultFieldSort(s.getField(), Direction.fromString(s.getOrder())));
			}
		}
		filter.setPage(page);
		return filter;
	}

	protected QueryFilter getQueryFilter(APIRequest request) {
		// With no page in the request, a null page is set on the filter.
		DefaultPage page = request.getRequestPage() == null ? null
				: new DefaultPage(request.getRequestPage().getPageNo(), request.getRequestPage().getLimit());
		return getQueryFilter(request.getParameters(), request.getSorts(), page);
	}

	protected QueryFilter getQueryFilter() {
		return new QueryFilter();
	}

	protected <T> APIPageList<T> getAPIPageList(List<T> list) {
		// A PageList keeps its own page information. Any other list is reported as page 1, with
		// the two size arguments both equal to its length. A null list gives zeros.
		PageResult page = list instanceof PageList ? ((PageList<T>) list).getPageResult()
				: new PageResult(1, list == null ? 0 : list.size(), list == null ? 0 : list.size());
		return new APIPageList<T>(list, page);
	}

	/** The exception's own state wins when it (or a cause) is a BaseException; the cause is its message. */
	protected void setExceptionResult(APIResult<?> result, int state, String message, Exception e) {
		result.setState(state);
		result.setMessage(message);
		if (e != null) {
			logger.error(message, e);
			Pair<Integer, String> pair = ExceptionUtil.analysisCauseWithState(e);
			// The state from the exception replaces the caller's state only when some link in the
			// cause chain is a BaseException. The cause text is always taken from the analysed
			// pair.
			if (hasBaseException(e)) {
				result.setState(pair.getFirst());
			}
			result.setCause(pair.getSecond());
		}
	}

	/** As setExceptionResult, with the message of the innermost cause. */
	protected void setDeepExceptionResult(APIResult<?> result, int state, String message, Exception e) {
		setExceptionResult(result, state, message, e);
		Throwable root = e;
		// Follows getCause to the end of the chain and overwrites the cause set just above with
		// that innermost message.
		while (root.getCause() != null) {
			root = root.getCause();
		}
		result.setCause(root.getMessage());
	}

	private static boolean hasBaseException(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof BaseException) {
				return true;
			}
		}
		return false;
	}

	protected HttpServletRequest getRequest() {
		// Works only on a thread bound to a request; Spring throws IllegalStateException when none
		// is bound.
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	protected HttpServletResponse getResponse() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
	}

	protected ImmutableMap.Builder<String, Object> builder() {
		// Returns a new builder on every call, so entries are never shared between callers.
		return ImmutableMap.builder();
	}
}
