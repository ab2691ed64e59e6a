// Stand-in of the platform: raised before a form closes.
package kd.bos.form.events;

public class BeforeClosedEvent {
}
