package kd.pmgt.pmct.formplugin.base;

import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;

/**
 * 合同单据反写插件基类
 */
public abstract class AbstractPmctWriteBackPlugin extends AbstractWriteBackPlugIn {
}
