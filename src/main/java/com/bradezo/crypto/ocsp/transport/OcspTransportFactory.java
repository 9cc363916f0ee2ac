package com.bradezo.crypto.ocsp.transport;

import com.bradezo.crypto.ocsp.OcspConfig;

public class OcspTransportFactory {

    private static final String OCSP_TRANSPORT_HTTP = "http";//support http only at the moment.

    /**
     * Returns null unless the configured protocol is "http", in any case, so callers must check
     * for null. The third-party flag then picks between the two HTTP transports.
     */
    public static OcspTransport getOcspTransport(OcspConfig ocspConfig){
        OcspTransport ocspTransport = null;
        
        /*
         * The http transport switches between the in-house implementation and the 3rd party library one.
         */
        if(ocspConfig.getOcspTransportProtocol().equalsIgnoreCase(OCSP_TRANSPORT_HTTP)){
          if (ocspConfig.isUsingHttpThirdPartyLib()) {
            ocspTransport = new ApacheHttpOcspTransport();
          } else {
            ocspTransport = new HttpOcspTransport();
          }
        }
        return ocspTransport;
	}
}
