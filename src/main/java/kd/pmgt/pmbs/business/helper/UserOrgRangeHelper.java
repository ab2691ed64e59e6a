package kd.pmgt.pmbs.business.helper;

import kd.bos.orm.query.QFilter;

/**
 * 用户组织范围帮助类
 */
public class UserOrgRangeHelper {

    public static QFilter loadUserOrgRanges(long userId, long projectId) {
        return null;
    }
}
