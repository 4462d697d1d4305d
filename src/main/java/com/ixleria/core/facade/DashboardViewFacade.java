package com.ixleria.core.facade;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.Setting;

import java.util.List;

public final class DashboardViewFacade {

    private DashboardViewFacade() {
    }

    /**
     * Stores the product menu order in the core: each setting's key is a position, its value a
     * product id.
     */
    public static void UpdateTabOrder(List<Setting> tabOrders) {
        try {
            CoreRestClient.getInstance().put("/core/products/tab-order", tabOrders);
        } catch (RestException e) {
            throw new IllegalStateException("Unable to save the product order", e);
        }
    }
}
