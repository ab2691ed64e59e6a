/*
 * Common base for contract bill form plugins; it receives F7 picker events with a do-nothing
 * handler that subclasses override to filter the choices.
 */
package kd.pmgt.pmct.formplugin.base;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 合同单据表单插件基类
 */
public abstract class AbstractPmctBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }
}
