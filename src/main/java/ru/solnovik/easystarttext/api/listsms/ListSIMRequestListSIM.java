/*
 * Inner list-request element that carries the encoding style and a namespace declaration as
 * attributes, plus an optional MSISDN child. The child is not required, so while MSISDN is null
 * Simple XML leaves that element out.
 */
package ru.solnovik.easystarttext.api.listsms;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class ListSIMRequestListSIM {


    @Attribute(name = "SOAP-ENV:encodingStyle", required = true)
    private String encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";

    @Attribute(name = "xmlns:m", required = true)
    private String m = "https://m2m-manager.mts.ru/api/m2m/v1/soap";

    @Element(name = "MSISDN", required = false)
    private ListSIMRequestMSISDN MSISDN;

    public ListSIMRequestMSISDN getMSISDN() {
        return MSISDN;
    }

    public void setMSISDN(ListSIMRequestMSISDN MSISDN) {
        this.MSISDN = MSISDN;
    }
}
