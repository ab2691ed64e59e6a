// Stand-in of the platform: a chart; a click on a series reaches its click listeners.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Chart extends Control {
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Chart(String key, IFormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void click(String seriesName) {
        for (ClickListener listener : clickListeners) {
            listener.click(new ChartClickEvent(this, seriesName));
        }
    }
}
