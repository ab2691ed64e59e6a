package kd.pmgt.pmbs.business.helper.project;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;

/**
 * 项目F7过滤帮助类
 */
public class ProjectF7FilterHelper {

    public static Set<Long> loadHasPermProjectList(IFormView view, List<Long> permOrgIds) {
        return new HashSet<>();
    }
}
