/*
 * Maps ZK pages and open dialogs to help URLs, falling back to one default help URL when nothing
 * matches. Two static maps are filled once in the static initializer: one keyed by page file name,
 * one keyed by dialog component id. The page lookup cuts the current desktop's request path down
 * to its last segment. The dialog lookup returns the URL of the first mapped id it finds on the
 * current desktop. Both lookups read the current ZK execution, so they must run while a request is
 * being handled.
 */
package com.ixleria.server.web;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;

public class Help {
    private static final String DEFAULT_HELP_URL = "http://help.vendor.example/display/dashboard";

    private static final String ADD_INSTANCE_WIZARD_ID = "addInstanceWizard";

    /**
     * Keys are bare page file names with no directory part, because getPageHelpUrl strips
     * everything up to the last slash before looking them up.
     */
    private static Map<String, String> PAGES_HELP_MAP = new HashMap<>();
    /**
     * Keyed by component id; getDialogHelpUrl searches the live desktop for each key, so a key
     * must equal the id of the dialog it belongs to.
     */
    private static Map<String, String> DIALOGS_HELP_MAP = new HashMap<>();

    static {
        //Pages
        PAGES_HELP_MAP.put("index.zul", "http://help.vendor.example/x/JoMK");
        PAGES_HELP_MAP.put("explorer.zul", "http://help.vendor.example/x/CIUK");
        PAGES_HELP_MAP.put("instances.zul", "http://help.vendor.example/x/RYMK");
        PAGES_HELP_MAP.put("administration.zul", "http://help.vendor.example/x/P4MK");
        PAGES_HELP_MAP.put("instanceDetails.zul", "http://help.vendor.example/x/MYMK");

        //Dialogs
        DIALOGS_HELP_MAP.put(ADD_INSTANCE_WIZARD_ID, "http://help.vendor.example/x/boMK");
        DIALOGS_HELP_MAP.put("computerDetailsDialog", "http://help.vendor.example/x/KoMK");
        DIALOGS_HELP_MAP.put("databaseDetailsDialog", "http://help.vendor.example/x/KIMK");
        DIALOGS_HELP_MAP.put("editInstanceDialogWindow", "http://help.vendor.example/x/HoUK");
        DIALOGS_HELP_MAP.put("editInstanceCredentialsDialogWindow", "http://help.vendor.example/x/XIQK");
        DIALOGS_HELP_MAP.put("editTagDialog", "http://help.vendor.example/x/VIMK");
        DIALOGS_HELP_MAP.put("editUserDialog", "http://help.vendor.example/x/WoQW");
        DIALOGS_HELP_MAP.put("emailConfigurationDialog", "http://help.vendor.example/x/U4MK");
        DIALOGS_HELP_MAP.put("manageHealthChecksDialog", "http://help.vendor.example/x/pIUK");
        DIALOGS_HELP_MAP.put("manageLicenseDialog", "http://help.vendor.example/x/hoMW");
        DIALOGS_HELP_MAP.put("manageTagsDialog", "http://help.vendor.example/x/VIMK");
        DIALOGS_HELP_MAP.put("manageUsersDialog", "http://help.vendor.example/x/ZIQW");
        DIALOGS_HELP_MAP.put("sqlInstanceConfigurationDialog", "http://help.vendor.example/x/LYUK");
        DIALOGS_HELP_MAP.put("userPreferencesDialog", "http://help.vendor.example/x/GYYK");
        DIALOGS_HELP_MAP.put("importInstanceDialog", "http://help.vendor.example/x/SgA-");
        DIALOGS_HELP_MAP.put("autoRegistrationDialog", "http://help.vendor.example/x/RgA-");
        DIALOGS_HELP_MAP.put("manageDiscoveryOptionsDialog", "http://help.vendor.example/x/SAA-");
        DIALOGS_HELP_MAP.put("exportRecommendationsDialog", "http://help.vendor.example/x/bw0h");
    }

    /**
     * Reads the wizard's entry straight from the dialog map, without checking whether the wizard
     * is open.
     */
    public static String instanceWizardHelp(){
        return DIALOGS_HELP_MAP.get(ADD_INSTANCE_WIZARD_ID);
    }

    public static String getPageHelpUrl() {
        // A null request path is treated as empty, which matches no page and so yields the default
        // URL.
        String page = Executions.getCurrent().getDesktop().getRequestPath();
        if (page == null) {
            page = "";
        }
        //remove the path from the full path
        int lastSlash = page.lastIndexOf("/");
        // Example: "/app/instances.zul" has its last slash at index 4 and becomes "instances.zul";
        // a path with no slash is used as it is.
        page = lastSlash > -1 ? page.substring(lastSlash + 1) : page;

        String helpUrl = PAGES_HELP_MAP.get(page);

        return helpUrl != null ? helpUrl : DEFAULT_HELP_URL;
    }

    public static String getDialogHelpUrl() {
        Desktop desktop = Executions.getCurrent().getDesktop();
        if (desktop != null) {
            // The first id found on the desktop wins; HashMap iteration order is unspecified, so
            // if several mapped dialogs are open at once, which one is chosen is not fixed.
            for (Map.Entry<String, String> entry : DIALOGS_HELP_MAP.entrySet()) {
                if (CoreWebUtil.getComponentById(desktop, entry.getKey()) != null) {
                    return entry.getValue();
                }
            }
        }

        // Reached when there is no desktop or when none of the mapped dialog ids is present on it.
        return DEFAULT_HELP_URL;
    }
}
