/*
 * Models the SOAP body of a balance request for Simple XML. It declares the m namespace prefix and
 * the SOAP encoding style as attributes, and nests one GetBalanceRequestGetBalance element that
 * carries the ICCID.
 */
package ru.solnovik.easystarttext.api.getbalance;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class GetBalanceRequestBody {

    @Attribute(name = "xmlns:m", required = true)
    private String m = "https://m2m-manager.mts.ru/api/m2m/v1/soap";

    @Attribute(name = "SOAP-ENV:encodingStyle", required = true)
    private String encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";


    @Element(name = "m:api_v1_sim_GetBalance", required = true)
    private GetBalanceRequestGetBalance getBalance;

    public GetBalanceRequestGetBalance getGetBalance() {
        return getBalance;
    }

    public void setGetBalance(GetBalanceRequestGetBalance getBalance) {
        this.getBalance = getBalance;
    }
}
