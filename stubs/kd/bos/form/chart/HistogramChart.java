// Stand-in of the platform: a bar chart; it keeps its axes and series so they can be read.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class HistogramChart extends Chart {
    private final List<BarSeries> series = new ArrayList<>();
    private String[] xAxisItems;
    private boolean bound;

    public HistogramChart(String key, IFormView view) {
        super(key, view);
    }

    public void clearData() {
        series.clear();
        bound = false;
    }

    public void createXAxis(String name, String[] items) {
        xAxisItems = items;
    }

    public void createYAxis(String name) {
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public BarSeries createBarSeries(String name) {
        BarSeries bar = new BarSeries(name);
        series.add(bar);
        return bar;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    /**
     * This stub only records the call and ignores its argument; on the platform, bindData sends
     * the chart to the page for drawing.
     */
    public void bindData(Object data) {
        bound = true;
    }

    public List<BarSeries> getSeries() {
        return series;
    }

    public String[] getXAxisItems() {
        return xAxisItems;
    }

    public boolean isBound() {
        return bound;
    }
}
