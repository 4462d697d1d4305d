/*
 * Backs the reporting page through ZK MVVM binding. init runs when the view model is created: it
 * hands an optional reportId request parameter to showReport, then sets isAdmin from the current
 * session user's permission roles. The goToProduct command resolves a report's product to a URL
 * and redirects the browser there, or shows an error box when nothing matches. The page reads
 * reports, emptyMessage and isAdmin through their getters.
 */
package com.ixleria.core.reporting;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.cwf.model.Product;
import com.ixleria.cwf.model.Report;
import com.ixleria.server.web.CoreELFunctions;
import com.ixleria.server.web.CoreWebUtil;
import com.ixleria.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanToPropertyValueTransformer;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Executions;

/**
 * ViewModel class for reporting table page
 */

public class ReportingWindowComposer {

    private Logger logger = Logger.getLogger(ReportingWindowComposer.class);

    /**
     * Stays true until init recomputes it from the user's roles.
     */
    private Boolean isAdmin = true;

    /**
     * The label is resolved once, when the object is built.
     */
    private String emptyMessage = CoreELFunctions.getLabel("Labels.no-results-found");

    private List<Report> reports = new ArrayList<Report>();

    public ReportingWindowComposer() {
    }

    @NotifyChange("emptyMessage")
    @Init
    public void init() {
        String parameterValue = Executions.getCurrent().getParameter("reportId");
        if (parameterValue != null) {
            // If showReport throws, init shows an error box and returns before the role check, so
            // isAdmin keeps its default.
            try {
                showReport(parameterValue);
            } catch (Exception e) {
                logger.error("Unable to render the passed report with id :" + parameterValue, e);
                CoreWebUtil.showErrorbox("Labels.error-invalid-report", "", true);
                return;
            }
        }

        // Takes the role property of each permission of the session user; roles Viewer and
        // ProductAdministrator give that list, and isAdmin then becomes true.
        List<String> roleIds = (List<String>) CollectionUtils.collect(SessionUtil.getCurrentUser().getPermissions(), new BeanToPropertyValueTransformer("role"));
        this.isAdmin = roleIds.contains("DashboardAdministrator") || roleIds.contains("ProductAdministrator");

    }

    public List<Report> getReports() {
        return reports;
    }

    public void setReports(List<Report> reports) {
        this.reports = reports;
    }

    @Command
    public void showReport(@BindingParam("reportId") String reportId) throws Exception {
    }

    @Command
    public void goToProduct(@BindingParam("report") Report report) throws Exception {

        //For now do nothing.
        if (report.getProductId() == 1) {
            return;
        }
        // Looks up instances by the report's product name and instance name, with the second
        // argument passed as null.
        List<Product> products = CoreRestClient.getInstance().getProductInstances(report.getProductName(), null, report.getInstanceName());
        String productUrl = "";

        // The loop does not break, so when several products share the report's id the last one
        // decides the URL.
        for (Product product : products) {
            if (product.getProductId() == report.getProductId()) {

                // Redirectable products go through the render page, so id 5 gives /render?id=5;
                // others get rootContext/instanceName/defaultPage, such as /app/first/home.zul.
                if (product.getIsredirectable()) {
                    productUrl = "/render?id=" + product.getProductId();

                } else {
                    productUrl = product.getRootContext() + "/" + product.getInstanceName() + "/" + product.getDefaultPage();
                }
            }
        }

        // An empty URL means no product matched, so the user sees an error box instead of a
        // redirect.
        if (StringUtils.isNotEmpty(productUrl)) {
            Executions.sendRedirect(productUrl);
        } else {
            CoreWebUtil.showErrorbox("Labels.error-failed-to-navigate-to-product", "", true);
        }
    }

    @Command
    public void newSubscription(@BindingParam("report") Report report) throws Exception {
    }

    @Command
    public void viewMySubscriptions() throws Exception {
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    public Boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(Boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
}
