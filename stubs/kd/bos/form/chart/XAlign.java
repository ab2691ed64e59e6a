// Stand-in of the platform: horizontal alignment.
package kd.bos.form.chart;

public enum XAlign {
    right
}
