package kd.pmgt.pmbs.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 合同相关帮助类
 */
public class ContractHelper {

    public static void getContractByStatus(String billEntityId, ListShowParameter listShowParameter, String payDirection) {
    }

    public static boolean getContractProjectEnable(DynamicObject project, DynamicObject contract) {
        return false;
    }

    public static DynamicObject getContractProject(String appId, String entityId, DynamicObject project,
            DynamicObject contract) {
        return null;
    }

    public static Set<Object> getSharePermPros(IFormView view, DynamicObject contract) {
        return new HashSet<>();
    }

    public static QFilter getEntryProFilter(String appId, String entityId, DynamicObject contract) {
        return null;
    }

    public static DynamicObject[] getContractByMultiPartSettle(Long projectId, Long orgId) {
        return new DynamicObject[0];
    }
}
