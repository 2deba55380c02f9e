/*
 * Maps a Po class to one table and runs its reads and writes through NamedParameterJdbcTemplate.
 * Filtered queries wrap the caller's SQL as derived table T_ and append WHERE and ORDER BY clauses
 * built from a QueryFilter. When paged, they run a COUNT first and then a LIMIT/OFFSET select that
 * returns a PageList. Column metadata and reflected fields are cached in static maps shared by
 * every repository. Per-thread switches live in a ThreadLocal set that clearFlags empties when a
 * request ends.
 */
package com.lc.ibps.base.framework.repository;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;

import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.ConvertUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;

/**
 * 通用仓库：一个 Po 类对应一张表（类名去掉 Po 后转大写下划线，字段名转大写下划线并加 _ 为列名）。
 * 所有值均以命名参数绑定；过滤与排序的列名先与查询结果的列核对，再拼入 SQL。
 */
public abstract class AbstractRepository<P> {
	/**
	 * Switch names are prefixed with the repository's class name, so the same switch on two
	 * repositories stays separate on one thread.
	 */
	private static final ThreadLocal<Set<String>> FLAGS = ThreadLocal.withInitial(HashSet::new);
	/**
	 * Per Po class: column name to field, built once by fields().
	 */
	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();
	/**
	 * Keyed by SQL text for query columns, and by "TABLE " plus the table name for insertable
	 * columns, so the two kinds never collide; entries are never removed.
	 */
	private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();

	@Autowired
	protected NamedParameterJdbcTemplate jdbcTemplate;

	protected final Class<P> poClass;

	@SuppressWarnings("unchecked")
	protected AbstractRepository() {
		// Resolves P from the subclass's declared type argument, so a concrete repository must
		// extend this class with a concrete Po type.
		this.poClass = (Class<P>) GenericTypeResolver.resolveTypeArgument(getClass(), AbstractRepository.class);
	}

	/** camelCase field -> UPPER_SNAKE_ column. */
	public static String column(String field) {
		// Inserts an underscore between a lowercase letter or digit and the next capital, then
		// adds a trailing underscore: procDefId gives PROC_DEF_ID_, id gives ID_.
		return field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase() + "_";
	}

	protected String tableName() {
		// Only a trailing Po is removed, and no trailing underscore is added: BpmTaskPo gives
		// BPM_TASK.
		String name = poClass.getSimpleName().replaceAll("Po$", "");
		return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
	}

	/**
	 * get, update and remove all use this field's column as the key.
	 */
	protected String pkField() {
		return "id";
	}

	// ---------------------------------------------------------------- reads

	public P get(String id) {
		// A null id returns null without querying.
		if (id == null) {
			return null;
		}
		return getBy(column(pkField()) + " = :id", "id", id);
	}

	public List<P> query(QueryFilter filter) {
		return query("SELECT * FROM " + tableName(), new HashMap<String, Object>(), filter);
	}

	public List<P> findAll() {
		// An empty filter has no conditions, sorts or page, so every row comes back as a plain
		// list.
		return query(new QueryFilter());
	}

	/** Rows of the table matching a where clause; kv are the named parameters as name, value pairs. */
	protected List<P> findBy(String where, Object... kv) {
		// where is inserted verbatim into the SQL text, while kv supplies only bound values.
		return jdbcTemplate.query("SELECT * FROM " + tableName() + " WHERE " + where, params(kv), rowMapper(poClass));
	}

	protected P getBy(String where, Object... kv) {
		List<P> list = findBy(where, kv);
		// When several rows match, the first is returned; uniqueness is not checked.
		return list.isEmpty() ? null : list.get(0);
	}

	/** A query whose rows are filtered, sorted and paged as the filter says. */
	protected List<P> query(String sql, Map<String, Object> params, QueryFilter filter) {
		return query(sql, params, filter, poClass);
	}

	protected <R> List<R> query(String sql, Map<String, Object> params, QueryFilter filter, Class<R> type) {
		MapSqlParameterSource source = new MapSqlParameterSource(params);
		// Conditions are added to the same source as the caller's params, so caller names such as
		// f0_, limit_ or offset_ would be overwritten.
		String where = filter == null ? "" : where(sql, filter, source);
		// The caller's SQL becomes derived table T_, so filters and sorts refer to its output
		// columns, not to tables inside it.
		String body = "SELECT * FROM (" + sql + ") T_" + where;
		String order = filter == null ? "" : orderBy(sql, filter.getFieldSortList(), source);
		DefaultPage page = filter == null ? null : filter.getPage();
		// With no page, or a limit of 0 or less, all matching rows come back as a plain list, not
		// a PageList.
		if (page == null || page.getLimit() <= 0) {
			return jdbcTemplate.query(body + order, source, rowMapper(type));
		}
		// The count runs over the filtered body without ORDER BY; with page 3 and limit 20, the
		// select then fetches rows 41 to 60, and a null count becomes 0.
		Integer total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM (" + body + ") C_", source, Integer.class);
		source.addValue("limit_", page.getLimit()).addValue("offset_", page.getOffset());
		List<R> rows = jdbcTemplate.query(body + order + " LIMIT :limit_ OFFSET :offset_", source, rowMapper(type));
		return new PageList<R>(rows, new PageResult(page.getPageNo(), page.getLimit(), total == null ? 0 : total));
	}

	/** The number of rows the filter selects, without paging. */
	protected int count(String sql, Map<String, Object> params, QueryFilter filter) {
		MapSqlParameterSource source = new MapSqlParameterSource(params);
		String where = filter == null ? "" : where(sql, filter, source);
		// Uses the same WHERE clause as query, with no sort or paging.
		Integer n = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM (" + sql + ") T_" + where, source, Integer.class);
		return n == null ? 0 : n;
	}

	private String where(String sql, QueryFilter filter, MapSqlParameterSource source) {
		StringBuilder where = new StringBuilder();
		int i = 0;
		for (Object[] f : filter.getFilters()) {
			String col = checkedColumn(sql, (String) f[0], source);
			QueryOP op = (QueryOP) f[2];
			// Each condition gets its own parameter name f0_, f1_ and so on, so two conditions on
			// one field never share a value.
			String name = "f" + (i++) + "_";
			Object value = f[1];
			where.append(where.length() == 0 ? " WHERE " : " AND ").append(col).append(' ').append(op.sql());
			if (op == QueryOP.IN || op == QueryOP.NOTIN) {
				where.append(" (:").append(name).append(')');
				// The bound collection is expanded by the template into one placeholder per
				// element.
				value = asList(value);
			} else {
				where.append(" :").append(name);
				if (op == QueryOP.LIKE) {
					// The value matches anywhere in the column: ab binds %ab%.
					value = "%" + value + "%";
				}
			}
			source.addValue(name, value);
		}
		return where.toString();
	}

	private String orderBy(String sql, List<FieldSort> sorts, MapSqlParameterSource source) {
		StringBuilder order = new StringBuilder();
		if (sorts != null) {
			for (FieldSort s : sorts) {
				// Direction comes from the enum name, so only ASC or DESC reach the SQL.
				order.append(order.length() == 0 ? " ORDER BY " : ", ").append(checkedColumn(sql, s.getField(), source))
						.append(' ').append(s.getDirection().name());
			}
		}
		return order.toString();
	}

	private static Collection<?> asList(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		// A single value is split on commas, so "a,b" becomes [a, b] and a value without commas
		// becomes a one-element list.
		return Arrays.asList(String.valueOf(value).split(","));
	}

	/** The column named by field (an alias prefix such as "temp." is dropped), checked against the query's columns. */
	private String checkedColumn(String sql, String field, MapSqlParameterSource source) {
		// temp.NAME_ and name_ both give NAME_.
		String col = field.substring(field.lastIndexOf('.') + 1).toUpperCase();
		// The first use of each SQL text runs a zero-row probe with the current parameters and
		// caches the upper-cased column labels for later calls.
		Set<String> columns = COLUMNS.computeIfAbsent(sql, s -> jdbcTemplate.query("SELECT * FROM (" + s + ") T_ WHERE 1=0",
				source, rs -> {
					Set<String> names = new HashSet<String>();
					ResultSetMetaData md = rs.getMetaData();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						names.add(md.getColumnLabel(c).toUpperCase());
					}
					return names;
				}));
		// Only names that match a result column reach the SQL text; any other name throws before
		// the query runs.
		if (!columns.contains(col)) {
			throw new IllegalArgumentException("unknown column: " + field);
		}
		return col;
	}

	// ---------------------------------------------------------------- writes

	public void create(P po) {
		// The column list and the named parameters come from the same map keys, so they always
		// line up.
		Map<String, Object> values = values(po);
		jdbcTemplate.update("INSERT INTO " + tableName() + " (" + String.join(", ", values.keySet()) + ") VALUES (:"
				+ String.join(", :", values.keySet()) + ")", values);
	}

	public void update(P po) {
		Map<String, Object> values = values(po);
		String pk = column(pkField());
		StringBuilder set = new StringBuilder();
		// Every mapped column except the key is set, including those whose field is null.
		for (String col : values.keySet()) {
			if (!col.equals(pk)) {
				set.append(set.length() == 0 ? "" : ", ").append(col).append(" = :").append(col);
			}
		}
		// The key value comes from the same map, so the key field must map to a table column.
		jdbcTemplate.update("UPDATE " + tableName() + " SET " + set + " WHERE " + pk + " = :" + pk, values);
	}

	public void remove(String id) {
		execute("DELETE FROM " + tableName() + " WHERE " + column(pkField()) + " = :id", "id", id);
	}

	protected int execute(String sql, Object... kv) {
		// Returns the number of affected rows.
		return jdbcTemplate.update(sql, params(kv));
	}

	/** Column -> value of the Po's fields that are columns of the table. */
	private Map<String, Object> values(P po) {
		// The table's columns are probed once per table name and cached under the TABLE-prefixed
		// key.
		Set<String> tableColumns = COLUMNS.computeIfAbsent("TABLE " + tableName(), t -> jdbcTemplate.query(
				"SELECT * FROM " + tableName() + " WHERE 1=0", new HashMap<String, Object>(), rs -> {
					Set<String> names = new LinkedHashSet<String>();
					ResultSetMetaData md = rs.getMetaData();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						names.add(md.getColumnLabel(c).toUpperCase());
					}
					return names;
				}));
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		try {
			for (Map.Entry<String, Field> e : fields(poClass).entrySet()) {
				// Fields with no matching column are left out of the insert or update.
				if (tableColumns.contains(e.getKey())) {
					values.put(e.getKey(), e.getValue().get(po));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	// ---------------------------------------------------------------- mapping

	protected static MapSqlParameterSource params(Object... kv) {
		MapSqlParameterSource source = new MapSqlParameterSource();
		// kv is read as name, value pairs, and a trailing unpaired element is ignored: ("id", 1,
		// "x") binds only id.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			source.addValue((String) kv[i], kv[i + 1]);
		}
		return source;
	}

	private static Map<String, Field> fields(Class<?> type) {
		return FIELDS.computeIfAbsent(type, t -> {
			Map<String, Field> map = new HashMap<String, Field>();
			// Walks from the class up to Object; putIfAbsent lets a subclass field win over a
			// superclass field with the same column.
			for (Class<?> c = t; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					// Static and transient fields are never mapped.
					if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
						f.setAccessible(true);
						map.putIfAbsent(column(f.getName()), f);
					}
				}
			}
			return map;
		});
	}

	/** Maps each column to the field of the same name (by the column rule); columns without a field are skipped. */
	protected static <R> RowMapper<R> rowMapper(Class<R> type) {
		// Scalar targets read only the first column, as for a COUNT(*) or a list of ids.
		if (type == String.class || Number.class.isAssignableFrom(type) || type == java.util.Date.class) {
			return (rs, n) -> type.cast(ConvertUtil.convertValueIfNecessary(JdbcUtils.getResultSetValue(rs, 1, type), type));
		}
		if (Map.class.isAssignableFrom(type)) {
			// Map rows keep labels as the database returns them, in column order.
			return (rs, n) -> type.cast(rowAsMap(rs));
		}
		Map<String, Field> fields = fields(type);
		return (rs, n) -> {
			try {
				R po = type.getDeclaredConstructor().newInstance();
				ResultSetMetaData md = rs.getMetaData();
				for (int c = 1; c <= md.getColumnCount(); c++) {
					// Labels are upper-cased before lookup, so a column labelled id_ or ID_ fills
					// the id field.
					Field f = fields.get(md.getColumnLabel(c).toUpperCase());
					if (f != null) {
						Object v = JdbcUtils.getResultSetValue(rs, c, f.getType());
						// A value already of the field's type is set directly; any other value
						// goes through the conversion service, for example a BigDecimal into an
						// Integer field.
						f.set(po, v == null || f.getType().isInstance(v) ? v : ConvertUtil.convertValueIfNecessary(v, f.getType()));
					}
				}
				return po;
			} catch (SQLException e) {
				// SQL errors pass through unchanged for the template to translate, while
				// reflection errors are wrapped.
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	private static Map<String, Object> rowAsMap(ResultSet rs) throws SQLException {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		ResultSetMetaData md = rs.getMetaData();
		for (int c = 1; c <= md.getColumnCount(); c++) {
			// Without a target type, the driver chooses each value's Java type.
			map.put(md.getColumnLabel(c), JdbcUtils.getResultSetValue(rs, c));
		}
		return map;
	}

	// ---------------------------------------------------------------- thread switches

	private void flag(String name, boolean on) {
		// The key has the form <repository class name>.<switch name>.
		String key = getClass().getName() + "." + name;
		if (on) {
			FLAGS.get().add(key);
		} else {
			FLAGS.get().remove(key);
		}
	}

	protected boolean isFlag(String name) {
		return FLAGS.get().contains(getClass().getName() + "." + name);
	}

	/** Clears every switch left on this thread (called when a request ends). */
	public static void clearFlags() {
		// Removes the whole set for the thread, so a reused thread starts its next request with no
		// switches on.
		FLAGS.remove();
	}

	/** Row locks are not taken: H2 refuses FOR UPDATE on the joined and paged queries used here. */
	public void setForUpdate() {
		flag("forUpdate", true);
	}

	public void removeForUpdate() {
		flag("forUpdate", false);
	}

	public void setSkipInternal() {
		// Each set method needs its remove counterpart; otherwise the switch stays on for later
		// work on the same thread until clearFlags runs.
		flag("skipInternal", true);
	}

	public void removeSkipInternal() {
		flag("skipInternal", false);
	}

	public void setBuildInternal() {
		flag("buildInternal", true);
	}

	public void removeBuildInternal() {
		flag("buildInternal", false);
	}

	/** Fills the child records of each row; repositories with children override {@link #buildInternal(Object)}. */
	public void buildInternal(List<P> list) {
		// A null list is ignored, and rows are filled one at a time in list order.
		if (list != null) {
			for (P po : list) {
				buildInternal(po);
			}
		}
	}

	/**
	 * Does nothing unless overridden.
	 */
	protected void buildInternal(P po) {
	}

	/** First column -> second column (a count) of each row the query selects; kv are the named parameters (none selected when a collection is empty). */
	protected Map<String, Integer> countMap(String sql, Object... kv) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (Object v : kv) {
			// An empty collection would produce an empty IN list, so the query is skipped and the
			// empty map is returned.
			if (v instanceof Collection && ((Collection<?>) v).isEmpty()) {
				return map;
			}
		}
		jdbcTemplate.query(sql, params(kv), (ResultSet rs) -> {
			// When a first-column value repeats, the last row's count is kept.
			map.put(rs.getString(1), rs.getInt(2));
		});
		return map;
	}

	protected static List<String> list(String... values) {
		// Returns a mutable copy, so callers may add to it.
		return new ArrayList<String>(Arrays.asList(values));
	}
}
