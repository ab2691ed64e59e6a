package kd.pmgt.pmct.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 合同单据列表插件基类
 */
public abstract class AbstractPmctListPlugin extends AbstractListPlugin {
}
