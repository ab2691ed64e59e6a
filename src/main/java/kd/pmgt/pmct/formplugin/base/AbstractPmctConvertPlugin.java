package kd.pmgt.pmct.formplugin.base;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

/**
 * 合同单据转换插件基类
 */
public abstract class AbstractPmctConvertPlugin extends AbstractConvertPlugIn {
}
