/*
 * Innermost ICCID element: the iccid string is written as the element's text content, next to a
 * fixed xsi:type attribute that types it as an xsd string.
 */
package ru.solnovik.easystarttext.api.getbalance;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class GetBalanceRequestICCID
{
    @Attribute(name = "xsi:type", required = true)
    private String type = "xsd:string";

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    @Text
    private String iccid;
}
