/*
 * Produces string ids from Hutool's snowflake generator; AbstractDomain uses it for new keys.
 */
package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

public class UniqueIdUtil {

	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}
}
