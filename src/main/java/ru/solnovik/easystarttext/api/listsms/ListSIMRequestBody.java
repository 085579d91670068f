/*
 * SOAP body of a SIM list request: it declares the m namespace prefix and nests a
 * ListSIMRequestListSIM element under the name m:api_v1_sim_ListSIM, reached through the
 * getListSIMRequestData and setListSIMRequestData accessors.
 */
package ru.solnovik.easystarttext.api.listsms;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class ListSIMRequestBody {

    @Attribute(name = "xmlns:m", required = true)
    private String m = "https://m2m-manager.mts.ru/api/m2m/v1/soap";

    @Element(name = "m:api_v1_sim_ListSIM", required = true)
    private ListSIMRequestListSIM listSIMData;

    public ListSIMRequestListSIM getListSIMRequestData() {
        return listSIMData;
    }

    public void setListSIMRequestData(ListSIMRequestListSIM listSIMData) {
        this.listSIMData = listSIMData;
    }

}
