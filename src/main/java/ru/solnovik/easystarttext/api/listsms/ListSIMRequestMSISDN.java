/*
 * Optional MSISDN element: the msisdn string becomes the element's text, typed by a fixed xsi:type
 * attribute set to an xsd string.
 */
package ru.solnovik.easystarttext.api.listsms;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class ListSIMRequestMSISDN
{
    public ListSIMRequestMSISDN() {
    }

    @Attribute(name = "xsi:type", required = true)
    private String type = "xsd:string";

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    @Text
    private String msisdn;
}
