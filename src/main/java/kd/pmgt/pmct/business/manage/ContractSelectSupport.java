package kd.pmgt.pmct.business.manage;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * 合同选择过滤支持
 */
public class ContractSelectSupport {

    public QFilter getContractFilter(String billEntityId, String operateKey, PayDirectionEnum payDirection,
            List<Long> orgIds, DynamicObject project) {
        return null;
    }
}
