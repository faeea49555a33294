/*
 * Posts a fetchServicesAndSubscriptions request to the pushnotification_service endpoint and
 * forwards the response to the callback given at construction.
 */
package de.pelsavia.framework.module.push.utils;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

import java.util.HashMap;
import java.util.Map;

public class PushServiceWebService extends BasicClass{

    FcmsWebservice.IWebserviceCallback callback = null;

    public PushServiceWebService(FcmsWebservice.IWebserviceCallback callback) {
        this.callback = callback;
    }

    public void fetchServicesAndSubscriptions( String token, String treeId ) {
        // The token is masked in the log line; only the tree id is written.
        getLogger().debug( "fetchServicesAndSubscriptions ( ***, " + treeId + " )" );

        // A null callback drops the response without any notice.
        new FcmsWebservice().call(
                response -> {  if ( callback != null ) {  callback.webServiceResponse( response ); } }
                , "pushnotification_service", "fetchServicesAndSubscriptions", String.valueOf(0)
                , getPostParamsForFetchAndSubscription(token, treeId)
        );

    }

    private Map<String, Object> getPostParamsForFetchAndSubscription( String token, String treeId ) {
        HashMap<String, Object> postParams = new HashMap<>();
        UtilsMap.setParam("os", "android", postParams);
        UtilsMap.setParam("token", token, postParams);
        // treeId is sent only when it is non-empty, while os and token are always set.
        if ( treeId != null && !treeId.isEmpty() ) {
            UtilsMap.setParam("treeId", treeId, postParams);
        }

        return postParams;
    }

}
