/*
 * Maps an ICCID from XML, either as a t:ICCID element into iccid or as an unprefixed ICCID element
 * into iccid2. Both are optional, so a missing element leaves its field null.
 */
package ru.solnovik.easystarttext.api.tmp;

import org.simpleframework.xml.Element;

public class Sim
{

    @Element(name = "t:ICCID", required = false)
    private String iccid;

    @Element(name = "ICCID", required = false)
    private String iccid2;

    public String getIccid2() {
        return iccid2;
    }

    public void setIccid2(String iccid2) {
        this.iccid2 = iccid2;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

}
