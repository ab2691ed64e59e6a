// Stand-in of the platform: raised after an operation ran.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs {
    private final FormOperate source;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(FormOperate source, OperationResult operationResult) {
        this.source = source;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return source.getOperateKey();
    }

    public Object getSource() {
        return source;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
