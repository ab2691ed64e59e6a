/*
 * Builds a per-project invoice statistics page. The user picks a project and either an explicit
 * start/end period or one of the this-month, this-year and total quick boxes, then runs the
 * viewchart or refresh operation. afterDoOperation shows the result panels and calls updateData,
 * which sums approved input and output invoices with direct SQL and stores the six totals in model
 * fields. The bar chart and the tax balance label are then built from those fields.
 * propertyChanged keeps the period fields and the quick boxes mutually exclusive, and
 * getPeriodFilter turns whichever is set into an invoice-date SQL condition; chart bars and detail
 * hyperlinks open invoices or contracts in new tabs.
 */
package kd.pmgt.pmct.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * 工程项目发票统计
 */
public class ProjectInvoiceStatisticsPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(ProjectInvoiceStatisticsPlugin.class);

    /**
     * Category labels of the chart's x axis, filled lazily by getAxisArray. Their order (tax,
     * amount, tax-inclusive amount) must match the order in which updateInvoiceChart adds each
     * series' three values.
     */
    private String[] xAxisArray;

    protected void getAxisArray() {
        // The localized labels are built only once per plugin instance; later calls reuse the same
        // array.
        if (xAxisArray == null || xAxisArray.length == 0) {
            // 发票税额、发票金额、发票含税金额
            xAxisArray = new String[]{ResManager.loadKDString("发票税额", "ProjectInvoiceStatisticsPlugin_3", "pmgt-pmct-formplugin", new Object[0]),
                    ResManager.loadKDString("发票金额", "ProjectInvoiceStatisticsPlugin_4", "pmgt-pmct-formplugin", new Object[0]),
                    ResManager.loadKDString("发票含税金额", "ProjectInvoiceStatisticsPlugin_5", "pmgt-pmct-formplugin", new Object[0])
            };
        }
    }

    /**
     * Runs before the project F7 picker opens (registered in registerListener) and narrows its
     * list to projects the user is permitted to see.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        if (StringUtils.equals("project", propName)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Collects the organizations for which the current user holds the given permission
            // item in this app and form; the permitted project set is then derived from those
            // organizations.
            List<Long> orgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", RequestContext.get().getUserId(),
                    getView().getFormShowParameter().getAppId(), getView().getEntityId(), "47150e89000000ac");
            // 获取有权限的项目
            Set<Long> hasPermProjectIdList = ProjectF7FilterHelper.loadHasPermProjectList(getView(), orgList);
            // The id restriction is added alongside any filters already present on the picker
            // rather than replacing them.
            QFilter idFilter = new QFilter("id", "in", hasPermProjectIdList);
            showParameter.getListFilterParameter().getQFilters().add(idFilter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
        Object project = paramMap.get("project");
        // A project may be passed in by the opener as a custom parameter. When none is given, only
        // the initial placeholder panel is shown, and the result panels stay hidden until
        // afterDoOperation reveals them.
        if (project == null) {
            getView().setVisible(Boolean.TRUE, "initflex");
            getView().setVisible(Boolean.FALSE, "balanceoftax");
            getView().setVisible(Boolean.FALSE, "invoicedetailap");
            getView().setVisible(Boolean.FALSE, "invoicechartap");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners depend on these control keys existing in the form; the chart listener is
        // what routes bar clicks into click().
        BasedataEdit projectEdit = this.getView().getControl("project");
        projectEdit.addBeforeF7SelectListener(this);
        Chart chart = this.getControl("chartap");
        chart.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only clicks raised by a HistogramChart are handled. The source class name is compared
        // for equality, so only that exact class matches.
        String sourceName = evt.getSource().getClass().getName();
        if (StringUtils.equals(sourceName, HistogramChart.class.getName())) {
            ChartClickEvent chartClickEvent = (ChartClickEvent) evt;
            Chart chart = (Chart) chartClickEvent.getSource();
            String key = chart.getKey();
            if ("chartap".equals(key)) {
                String formId = null;
                String seriesName = chartClickEvent.getSeriesName();
                // The series name is matched against the same localized strings updateInvoiceChart
                // uses when it creates the series, so both places must keep the same resource
                // keys. Output opens the output-invoice bill, input opens the input-invoice bill,
                // and any other name opens nothing.
                if (ResManager.loadKDString("销项", "ProjectInvoiceStatisticsPlugin_7", "pmgt-pmct-formplugin", new Object[0]).equals(seriesName)) {
                    formId  = "pmct_outinvoice";
                } else if (ResManager.loadKDString("进项", "ProjectInvoiceStatisticsPlugin_8", "pmgt-pmct-formplugin", new Object[0]).equals(seriesName)) {
                    formId  = "pmct_ininvoice";
                }
                if (formId != null) {
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setFormId("bos_list");// 打开form为列表查询界面
                    parameter.setBillFormId(formId);// 打开form类型为发票
                    // 设置项目的过滤条件
                    DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                    if (project != null) {
                        // Restricts the list to the project currently selected on this form; with
                        // no project selected, the list is not filtered by project.
                        parameter.getListFilterParameter().getQFilters().add(new QFilter("project","=", project.getPkValue()));
                    }
                    // 设置单据状态的过滤条件
                    QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
                    parameter.getListFilterParameter().getQFilters().add(billStatusFilter);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 设置以新页签打开
                    this.getView().showForm(parameter);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        // Both operations take the same path. A missing project only shows a tip and leaves the
        // panels as they are.
        if (StringUtils.equals("viewchart", operateKey) || StringUtils.equals("refresh", operateKey)) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if (project == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "ProjectInvoiceStatisticsPlugin_10", "pmgt-pmct-formplugin", new Object[0]));
                return;
            }
            // Swaps the placeholder panel for the result panels and shows the project name before
            // the totals are recomputed.
            getView().setVisible(Boolean.FALSE, "initflex");
            getView().setVisible(Boolean.TRUE, "balanceoftax");
            getView().setVisible(Boolean.TRUE, "invoicedetailap");
            getView().setVisible(Boolean.TRUE, "invoicechartap");
            Label projectLabel = getView().getControl("projectlabelap");
            projectLabel.setText(project.getString("name"));
            updateData();
        }
    }

    /**
     * Order matters: both totals methods write the six model fields that updateInvoiceChart and
     * setBalanceTax then read, so the chart and the balance must run after them.
     */
    private void updateData() {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // This project check guards the SQL builders, which read the project id without testing
        // for null.
        if (project == null) {
            return;
        }
        // 获取进项发票总计
        getInInvoiceAmount();
        // 获取销项发票总计
        getOutInvoiceAmount();
        // 生成发票图表
        updateInvoiceChart();
        // 结余税额计算
        setBalanceTax();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the set is read. For the period fields this is the newly chosen
        // period, which is null when a period is cleared.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 监听起始期间
        if (StringUtils.equals("startperiod", propName)) {
            // Picking a period unticks all quick-search boxes, so getPeriodFilter uses the
            // explicit period instead.
            clearQuickSearch();
            DynamicObject startPeriod = (DynamicObject) newValue;
            DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
            if (! isPeriodValid(startPeriod, endPeriod)) {
                this.getView().showTipNotification(ResManager.loadKDString("起始期间不能晚于截止期间。", "ProjectInvoiceStatisticsPlugin_1", "pmgt-pmct-formplugin", new Object[0]));
                // If this reset raises propertyChanged again, isPeriodValid accepts the null
                // period, so no further tip or reset follows.
                this.getModel().setValue("startperiod", null);
            }
            return;
        }
        // 监听截止期间
        if (StringUtils.equals("endperiod", propName)) {
            clearQuickSearch();
            DynamicObject endPeriod = (DynamicObject) newValue;
            DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
            if (! isPeriodValid(startPeriod, endPeriod)) {
                this.getView().showTipNotification(ResManager.loadKDString("截止期间不能早于起始期间。", "ProjectInvoiceStatisticsPlugin_9", "pmgt-pmct-formplugin", new Object[0]));
                this.getModel().setValue("endperiod", null);
            }
            return;
        }
        // 本月
        if (StringUtils.equals("thismonth", propName)) {
            // Ticking one quick box clears both periods and the other two boxes, so at most one
            // kind of selection is active.
            clearOtherData(propName);
            return;
        }
        // 本年
        if (StringUtils.equals("thisyear", propName)) {
            clearOtherData(propName);
            return;
        }
        // 累计
        if (StringUtils.equals("total", propName)) {
            clearOtherData(propName);
        }
    }

    /**
     * Valid when either side is empty, or when the start period's begin date is strictly before
     * the end period's end date. Choosing the same period for both passes, because a period begins
     * before it ends.
     */
    protected boolean isPeriodValid(DynamicObject startPeriod, DynamicObject endPeriod) {
        if (startPeriod != null && endPeriod != null) {
            Date begindate = startPeriod.getDate("begindate");
            Date enddate = endPeriod.getDate("enddate");
            return begindate.compareTo(enddate) < 0;
        }
        return true;
    }

    public String getPeriodFilter() {
        // Timestamps are written in the {ts'...'} escape form and inserted into the SQL text built
        // by the totals methods.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String periodFilter = null;
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        // Explicit periods take precedence. The quick boxes are consulted only when both periods
        // are empty, in the order month, year, total.
        if (startPeriod == null && endPeriod == null) {
            boolean isThisMonth = (boolean) this.getModel().getValue("thismonth");
            boolean isThisYear = (boolean) this.getModel().getValue("thisyear");
            boolean isTotal = (boolean) this.getModel().getValue("total");
            if (isThisMonth) {
                // 本月
                Calendar calendar = Calendar.getInstance();
                // 获取当前月第一天
                calendar.add(Calendar.MONTH, 0);
                // Moves the calendar to the 1st of the current month at 00:00:00; adding zero
                // months leaves the month unchanged.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                Date begindate = calendar.getTime();
                // 获取当前月最后一天
                calendar.add(Calendar.MONTH, 0);
                // getActualMaximum(DATE) gives the length of the current month. For example, a
                // 30-day month ends on the 30th at 23:59:59, and February yields 28 or 29.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                Date enddate = calendar.getTime();
                periodFilter = "finvoicedate >=  {ts'" + df.format(begindate) +  "'}  AND finvoicedate <=  {ts'" + df.format(enddate) +  "'} ";
            }
            else if (isThisYear) {
                // 本年
                Calendar calendar = Calendar.getInstance();
                // 本年1月1号
                calendar.set(Calendar.MONTH, 0);
                // With MONTH already set to 0 (January), this yields the 1st of January at
                // 00:00:00 of the current year.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                Date begindate = calendar.getTime();
                // 本年12月31号
                calendar.add(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
                // getActualMaximum(MONTH) is 11 in the Gregorian calendar, so the add moves from
                // January to December, and the day is then set to the 31st at 23:59:59.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                Date enddate = calendar.getTime();
                periodFilter = "finvoicedate >=  {ts'" + df.format(begindate) +  "'}  AND finvoicedate <=  {ts'" + df.format(enddate) +  "'} ";
            }
            else if (isTotal) {
                // 累计
                return null;
            } else {
                // Total, or no quick box at all, returns null. The totals methods then add no date
                // condition and sum every approved invoice of the project.
                return null;
            }
        }
        else if (startPeriod != null && endPeriod == null) {
            // With only a start period, the range is open-ended after that period's begin date;
            // the next branch mirrors this with the end period's end date.
            Date begindate = startPeriod.getDate("begindate");
            periodFilter = "finvoicedate >=  {ts'" + df.format(begindate) + "'} ";
        }
        else if (startPeriod == null && endPeriod != null) {
            Date enddate = endPeriod.getDate("enddate");
            periodFilter = "finvoicedate <=  {ts'" + df.format(enddate) +  "'} ";
        }
        else if (startPeriod != null && endPeriod != null) {
            Date begindate = startPeriod.getDate("begindate");
            Date enddate = endPeriod.getDate("enddate");
            periodFilter = "finvoicedate >=  {ts'" + df.format(begindate) +  "'}  AND finvoicedate <=  {ts'" + df.format(enddate) +  "'} ";
        }
        // A non-null result always starts with the column name and has no leading AND; the callers
        // add the AND themselves.
        return periodFilter;
    }

    private void clearQuickSearch() {
        // The resets are made between beginInit and endInit so they count as initialization rather
        // than user edits. updateView then pushes the cleared values to the client.
        this.getModel().beginInit();
        this.getModel().setValue("thismonth", false);
        this.getModel().setValue("thisyear", false);
        this.getModel().setValue("total", false);
        this.getModel().endInit();
        this.getView().updateView("thismonth");
        this.getView().updateView("thisyear");
        this.getView().updateView("total");
    }

    /**
     * Same init-wrapped reset as clearQuickSearch. It clears both periods and every quick box
     * except the one named by propName, which keeps the value the user just set.
     */
    private void clearOtherData(String propName) {
        this.getModel().beginInit();
        this.getModel().setValue("startperiod", null);
        this.getModel().setValue("endperiod", null);
        if (StringUtils.equals("thismonth", propName)) {
            this.getModel().setValue("thisyear", false);
            this.getModel().setValue("total", false);
        }else if (StringUtils.equals("thisyear", propName)) {
            this.getModel().setValue("thismonth", false);
            this.getModel().setValue("total", false);
        }else if (StringUtils.equals("total", propName)) {
            this.getModel().setValue("thismonth", false);
            this.getModel().setValue("thisyear", false);
        }
        this.getModel().endInit();
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
        this.getView().updateView("thismonth");
        this.getView().updateView("thisyear");
        this.getView().updateView("total");
    }

    private void setBalanceTax() {
        // The balance is output tax minus input tax, read from the fields the totals methods just
        // set. For example, output 1,200.50 and input 1,500.00 give -299.5 once the ###,###.##
        // pattern drops the trailing zero, and the negative branch is taken.
        BigDecimal inTotalTax = (BigDecimal) this.getModel().getValue("intotaltax");
        BigDecimal outTotalTax = (BigDecimal) this.getModel().getValue("outtotaltax");
        BigDecimal inOutBalanceTax = outTotalTax.subtract(inTotalTax);
        Label balancetax = this.getView().getControl("balancetax");
        DecimalFormat df = new DecimalFormat("###,###.##");
        balancetax.setText(df.format(inOutBalanceTax));
        Map<String,Object> propMap = new HashMap<>();
        Map<String,Object> otherMap = new HashMap<>();
        // Zero counts as positive. The highlighted label gets its signal colour for both fc and bc
        // while the other label is set to grey, so only one of the two is highlighted at a time.
        if (inOutBalanceTax.compareTo(BigDecimal.ZERO) >= 0) {
            // 为正数,样式颜色为绿色
            propMap.put("fc", "#00FF66");
            propMap.put("bc", "#00FF66");
            otherMap.put("fc", "#b2b2b2");
            otherMap.put("bc", "#b2b2b2");
            this.getView().updateControlMetadata("positivelabel", propMap);
            this.getView().updateControlMetadata("negativelabel", otherMap);
        } else {
            // 为负数,样式颜色为红色
            propMap.put("fc", "#FF0000");
            propMap.put("bc", "#FF0000");
            otherMap.put("fc", "#b2b2b2");
            otherMap.put("bc", "#b2b2b2");
            this.getView().updateControlMetadata("negativelabel", propMap);
            this.getView().updateControlMetadata("positivelabel", otherMap);
        }
    }

    /**
     * @Descripation 获取进项发票总计
     * @return void
     */
    private void getInInvoiceAmount() {
        // Sums tax, amount and tax-inclusive amount over the selected project's input invoices in
        // status C, narrowed further when getPeriodFilter returns a condition.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        String periodFilter = getPeriodFilter();
        StringBuilder sql = new StringBuilder();
        sql.append("select sum(ftotaltax) as ftotaltax,sum(ftotalamount) as ftotalamount, sum(ftotaloftaxamount) as ftotaloftaxamount  from t_pmct_in_invoice ")
                .append(" WHERE fprojectid = ")
                .append(project.getLong("id"))
                .append(" AND fbillstatus = 'C'");
        // The period condition goes straight after the status test, giving for example fbillstatus
        // = 'C'AND finvoicedate >= {ts'...'}.
        if (StringUtils.isNotEmpty(periodFilter)) {
            sql.append("AND ").append(periodFilter);
        }
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("cr"), String.valueOf(sql));
        // An aggregate query without GROUP BY yields one row, so only the first row is read. Its
        // three sums go into the in* fields that the chart and the balance read.
        Row row = dataSet.next();
        this.getModel().setValue("intotaltax", row.getBigDecimal("ftotaltax"));
        this.getModel().setValue("intotalamount", row.getBigDecimal("ftotalamount"));
        this.getModel().setValue("intotaltaxamount", row.getBigDecimal("ftotaloftaxamount"));
        dataSet.close();
    }

    /**
     * @Descripation 获取销项发票总计
     * @return void
     */
    private void getOutInvoiceAmount() {
        // Same query as getInInvoiceAmount but against the output-invoice table, storing into the
        // out* fields; keep the two methods in step when changing either.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        String periodFilter = getPeriodFilter();
        StringBuilder sql = new StringBuilder();
        sql.append("select sum(ftotaltax) as ftotaltax,sum(ftotalamount) as ftotalamount, sum(ftotaloftaxamount) as ftotaloftaxamount  from t_pmct_out_invoice ")
                .append(" WHERE fprojectid = ")
                .append(project.getLong("id"))
                .append(" AND fbillstatus = 'C'");
        if (StringUtils.isNotEmpty(periodFilter)) {
            sql.append("AND ").append(periodFilter);
        }
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("cr"), String.valueOf(sql));
        Row row = dataSet.next();
        this.getModel().setValue("outtotaltax", row.getBigDecimal("ftotaltax"));
        this.getModel().setValue("outtotalamount", row.getBigDecimal("ftotalamount"));
        this.getModel().setValue("outtotaltaxamount", row.getBigDecimal("ftotaloftaxamount"));
        dataSet.close();
    }

    /**
     * @Descripation 创建发票图表
     * @return void
     */
    public void updateInvoiceChart() {
        HistogramChart invoiceChart = this.getControl("chartap");
        // Existing data is cleared first because the axes and both series are created again on
        // every refresh.
        invoiceChart.clearData();
        getAxisArray();
        invoiceChart.createXAxis("", xAxisArray);
        invoiceChart.createYAxis(ResManager.loadKDString("金额", "ProjectInvoiceStatisticsPlugin_6", "pmgt-pmct-formplugin", new Object[0]));
        invoiceChart.setShowTooltip(true);
        // These series names are also what click() compares against to decide which invoice list
        // to open.
        BarSeries outInvoice = invoiceChart.createBarSeries(ResManager.loadKDString("销项", "ProjectInvoiceStatisticsPlugin_7", "pmgt-pmct-formplugin", new Object[0]));
        BarSeries inInvoice = invoiceChart.createBarSeries(ResManager.loadKDString("进项", "ProjectInvoiceStatisticsPlugin_8", "pmgt-pmct-formplugin", new Object[0]));

        outInvoice.setColor("#60B060");
        inInvoice.setColor("#219DEF");

        invoiceChart.setLegendAlign(XAlign.right, YAlign.top);

        // Each series receives three values in xAxisArray order. setScale(2, HALF_UP) rounds a
        // value such as 10.125 to 10.13 before plotting.
        inInvoice.addData("", ((BigDecimal) this.getModel().getValue("intotaltax")).setScale(2, RoundingMode.HALF_UP),"#219DEF");
        inInvoice.addData("", ((BigDecimal) this.getModel().getValue("intotalamount")).setScale(2, RoundingMode.HALF_UP),"#219DEF");
        inInvoice.addData("", ((BigDecimal) this.getModel().getValue("intotaltaxamount")).setScale(2, RoundingMode.HALF_UP),"#219DEF");

        outInvoice.addData("", ((BigDecimal) this.getModel().getValue("outtotaltax")).setScale(2, RoundingMode.HALF_UP),"#60B060");
        outInvoice.addData("", ((BigDecimal) this.getModel().getValue("outtotalamount")).setScale(2, RoundingMode.HALF_UP),"#60B060");
        outInvoice.addData("", ((BigDecimal) this.getModel().getValue("outtotaltaxamount")).setScale(2, RoundingMode.HALF_UP),"#60B060");

        // Each bar then gets an always-visible label whose text is its value formatted with
        // grouping, e.g. 1234567.5 shown as 1,234,567.5. The loops rely on each data item being a
        // map that holds its number under value.
        DecimalFormat df = new DecimalFormat("###,###.##");
        List<Object> outData = outInvoice.getData();
        for (Object outDatum : outData) {
            Map<String, Object> dataMap = (Map<String, Object>) outDatum;
            Map<String, Object> labelMap = new HashMap(16);
            Map<String, Object> normalMap = new HashMap<>(16);
            normalMap.put("show", true);
            normalMap.put("formatter", df.format(dataMap.get("value")));
            labelMap.put("normal", normalMap);
            dataMap.put("label", labelMap);
        }

        List<Object> inData = inInvoice.getData();
        for (Object inDatum : inData) {
            Map<String, Object> dataMap = (Map<String, Object>) inDatum;
            Map<String, Object> labelMap = new HashMap(16);
            Map<String, Object> normalMap = new HashMap<>(16);
            normalMap.put("show", true);
            normalMap.put("formatter", df.format(dataMap.get("value")));
            labelMap.put("normal", normalMap);
            dataMap.put("label", labelMap);
        }
        // Sends the rebuilt axes, series and labels to the client.
        invoiceChart.bindData(null);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Routes a hyperlink click by field name. Invoice numbers open the invoice bill and
        // contract fields open the contract board, each reading the clicked row index from the in
        // or out entry.
        String key = e.getFieldName();
        int index = e.getRowIndex();
        if (StringUtils.equalsIgnoreCase(key, "ininvoiceno")) {
            openInvoiceView("pmct_ininvoice", "inentryentity","ininvoice",index);
        }else if (StringUtils.equalsIgnoreCase(key, "incontract")) {
            openDyContractView("pmct_contractkanban", "inentryentity","incontract",index);
        }else if (StringUtils.equalsIgnoreCase(key, "outinvoiceno")) {
            openInvoiceView("pmct_outinvoice", "outentryentity","outinvoice",index);
        }else if (StringUtils.equalsIgnoreCase(key, "outcontract")) {
            openDyContractView("pmct_contractkanban", "outentryentity","outcontract",index);
        }
    }

    /**
     * 打开发票
     * @param key
     * @param entryentity
     * @param invoice
     * @param index
     */
    private void openInvoiceView(String key, String entryentity,String invoice, int index) {
        // Reads the base-data field named by invoice on the clicked entry row and opens that
        // invoice as a bill in a new main tab. The custom params map and the inline style are left
        // empty.
        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, index);
        Map<String, Object> map = new HashMap();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(key);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(row.getDynamicObject(invoice).getPkValue());
        StyleCss css = new StyleCss();
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setCustomParams(map);
        this.getView().showForm(parameter);
    }

    /**
     * 打开合同
     * @param key
     * @param entryentity
     * @param contract
     * @param index
     */
    private void openDyContractView(String key,String entryentity, String contract,int index) {
        // The contract id and a payment direction travel as custom params. An output-side contract
        // is sent as IN and an input-side contract as OUT.
        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, index);
        Map<String, Object> map = new HashMap();
        map.put("contractId", row.getDynamicObject(contract).getPkValue());
        if ("outcontract".equals(contract)) {
            map.put("payDirection", "IN");
        } else {
            map.put("payDirection", "OUT");
        }
        map.put("formId", key);
        // The form to open is taken from the map itself, which carries the target form id under
        // formId.
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
