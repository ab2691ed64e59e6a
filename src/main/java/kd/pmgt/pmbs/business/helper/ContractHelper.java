package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 合同相关帮助类
 */
public class ContractHelper {

    /**
     * 合同选择列表只显示该收支方向、已审核且未关闭的合同
     */
    public static void getContractByStatus(String billEntityId, ListShowParameter listShowParameter, String payDirection) {
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("paydirection", "=", payDirection));
        filters.add(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
        filters.add(new QFilter("contractstatus.number", "!=", ContractStatusEnum.CLOSED.getValue()));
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
        QFilter filter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue())
                .and("multipartsettlement", "=", Boolean.TRUE);
        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontract",
                "id,multipartentry.partorg,multipartentry.partproject", new QFilter[]{filter});
        BiPredicate<DynamicObject, Long> isPart = (part, pk) -> pk == null || part != null && pk == part.getLong("id");
        return Arrays.stream(contracts).filter(contract -> contract.getDynamicObjectCollection("multipartentry").stream()
                .anyMatch(row -> isPart.test(row.getDynamicObject("partorg"), orgId)
                        && isPart.test(row.getDynamicObject("partproject"), projectId)))
                .toArray(DynamicObject[]::new);
    }
}
