package com.ixleria.ccl;

import java.util.List;

import org.zkoss.zul.A;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;

/**
 * The console's navigation bar: a link for each visible model, the current page marked and a
 * count, when there is one, beside the name.
 */
public class NavigationBar extends Div {

    private static final long serialVersionUID = 1L;

    public void setNavigationModels(List<NavigationModel> models) {
        getChildren().clear();
        for (NavigationModel model : models) {
            if (!model.isVisible()) {
                continue;
            }
            A link = new A(model.getLinkName());
            link.setHref(model.getUrl());
            link.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height "
                    + (model.isCurrentPage() ? "nav-bar-element-current-page" : "nav-bar-element-other-page"));
            if (model.getCount() > 0) {
                Label count = new Label(Integer.toString(model.getCount()));
                count.setSclass("nav-bar-count");
                link.appendChild(count);
            }
            appendChild(link);
        }
    }
}
