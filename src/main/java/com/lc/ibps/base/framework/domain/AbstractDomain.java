/*
 * Generic domain service over the autowired repository whose Po type matches P; each operation
 * delegates to that repository.
 */
package com.lc.ibps.base.framework.domain;

import org.springframework.beans.factory.annotation.Autowired;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.repository.AbstractRepository;

/**
 * 通用领域对象：保存（主键为空或记录不存在时新增，否则更新）、新增、更新、删除。
 */
public abstract class AbstractDomain<P extends AbstractPo> {

	@Autowired
	private AbstractRepository<P> repository;

	protected AbstractRepository<P> getRepository() {
		return repository;
	}

	public void save(P po) {
		// An existing id costs one lookup, while a blank id skips it and always creates.
		if (StringUtil.isBlank(po.getId()) || getRepository().get(po.getId()) == null) {
			create(po);
		} else {
			update(po);
		}
	}

	public void create(P po) {
		if (StringUtil.isBlank(po.getId())) {
			// The new snowflake id is set on the caller's Po, so the caller can read the key after
			// creation.
			po.setId(UniqueIdUtil.getId());
		}
		getRepository().create(po);
	}

	public void update(P po) {
		getRepository().update(po);
	}

	public void delete(String id) {
		getRepository().remove(id);
	}

	public void deleteByIds(String... ids) {
		// A null array does nothing; each id is deleted by its own statement.
		if (ids != null) {
			for (String id : ids) {
				delete(id);
			}
		}
	}
}
