/*
 * Chooses where to send a user after login: the full URL of the saved request, or "/" when there
 * is no saved request, it has no URL, or its URL matches WebConstants.REDIRECT_EXCLUSION_REGEXS.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.server.web.CoreWebUtil;
import com.ixleria.server.web.WebConstants;

import javax.servlet.http.HttpServletRequest;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.springframework.security.Authentication;
import org.springframework.security.ui.TargetUrlResolver;
import org.springframework.security.ui.savedrequest.SavedRequest;

public class ExtendedTargetUrlResolver implements TargetUrlResolver {

    protected final static Logger logger = LoggerFactory.getLogger(ExtendedTargetUrlResolver.class);
    
    public String determineTargetUrl(SavedRequest savedRequest_p,
            HttpServletRequest httpServletRequest_p,
            Authentication authentication_p) {
        //TODO: need a better default url, right now default url is set to /
        String url = "/"; 
        
        // The null checks run first, so isExcludedRedirect is never called with a null URL.
        if(savedRequest_p != null && savedRequest_p.getFullRequestUrl() != null
                && !CoreWebUtil.isExcludedRedirect(savedRequest_p
                        .getFullRequestUrl(), WebConstants.REDIRECT_EXCLUSION_REGEXS)){
            url = savedRequest_p.getFullRequestUrl();
        }
        
        return url;
    }
}
