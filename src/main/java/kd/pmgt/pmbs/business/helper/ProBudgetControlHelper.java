package kd.pmgt.pmbs.business.helper;

import java.util.HashSet;
import java.util.Set;

/**
 * 项目预算控制帮助类
 */
public class ProBudgetControlHelper {

    public static Set<Long> getProBudgetByPro(long projectId, String budgetSourceType, boolean flag) {
        return new HashSet<>();
    }
}
