// Stand-in of the platform: raised before the detail of a basedata value opens.
package kd.bos.form.field.events;

public class BeforeF7ViewDetailEvent {
    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object pkId) {
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
