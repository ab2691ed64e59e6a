// Stand-in of the platform: inline style of an opened form.
package kd.bos.form;

public class StyleCss {
}
