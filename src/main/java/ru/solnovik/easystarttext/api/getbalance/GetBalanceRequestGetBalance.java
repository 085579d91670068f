/*
 * Middle element of the balance request, written as m:api_v1_sim_GetBalance with an xsi:type
 * attribute. It wraps the single ICCID child that GetBalanceRequestICCID serializes.
 */
package ru.solnovik.easystarttext.api.getbalance;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class GetBalanceRequestGetBalance
{
    @Attribute(name = "xsi:type", required = true)
    private String type = "xsd:string";

    public GetBalanceRequestICCID getICCID() {
        return ICCID;
    }

    public void setICCID(GetBalanceRequestICCID ICCID) {
        this.ICCID = ICCID;
    }

    @Element(name = "ICCID", required = true)
    private GetBalanceRequestICCID ICCID;
}
