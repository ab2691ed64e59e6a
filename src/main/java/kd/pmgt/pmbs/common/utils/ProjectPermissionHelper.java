package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目权限工具
 */
public class ProjectPermissionHelper {

    public static List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId,
            String entityId, String permItemId) {
        return new ArrayList<>();
    }
}
