/*
 * Builds SOAP requests for the M2M API through Retrofit with the Simple XML converter, and reads
 * fields back from the raw response text. listSIM and getBalance each wrap one value, a phone
 * number or an ICCID, in nested request objects inside an envelope whose root and Body carry the
 * SOAP-ENV prefix, and return an unexecuted Call. The caller reads the ResponseBody as a string
 * and hands it to hasError, getICCID or getBalanceVal, which pull out the first matching tag with
 * a regex instead of parsing the XML.
 */
package ru.solnovik.easystarttext.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import ru.solnovik.easystarttext.api.getbalance.GetBalanceRequestBody;
import ru.solnovik.easystarttext.api.getbalance.GetBalanceRequestGetBalance;
import ru.solnovik.easystarttext.api.getbalance.GetBalanceRequestICCID;
import ru.solnovik.easystarttext.api.listsms.ListSIMRequestBody;
import ru.solnovik.easystarttext.api.listsms.ListSIMRequestListSIM;
import ru.solnovik.easystarttext.api.listsms.ListSIMRequestMSISDN;

// SOAP-клиент M2M API МТС: поиск SIM по номеру и баланс по ICCID
public class ApiService {
    /**
     * Returned by hasError when a fault code contains no digits.
     */
    public static final int ERROR_CODE_UNKNOW = 10;
    private static final String URL = "https://m2m-manager.mts.ru/api/m2m/v1/";

    interface SoapApi {
        @Headers("Content-Type: text/xml; charset=utf-8")
        @POST("soap")
        Call<ResponseBody> listSIM(@Body ListSIMEnvelope envelope);

        @Headers("Content-Type: text/xml; charset=utf-8")
        @POST("soap")
        Call<ResponseBody> getBalance(@Body GetBalanceEnvelope envelope);
    }

    /**
     * Namespace declarations written as attributes on the root element; each subclass adds its own
     * Body element.
     */
    static class Envelope {
        @Attribute(name = "xmlns:SOAP-ENV")
        String soapEnv = "http://schemas.xmlsoap.org/soap/envelope/";
        @Attribute(name = "xmlns:xsi")
        String xsi = "http://www.w3.org/2001/XMLSchema-instance";
        @Attribute(name = "xmlns:xsd")
        String xsd = "http://www.w3.org/2001/XMLSchema";
    }

    @Root(name = "SOAP-ENV:Envelope")
    static class ListSIMEnvelope extends Envelope {
        @Element(name = "SOAP-ENV:Body")
        ListSIMRequestBody body = new ListSIMRequestBody();
    }

    @Root(name = "SOAP-ENV:Envelope")
    static class GetBalanceEnvelope extends Envelope {
        @Element(name = "SOAP-ENV:Body")
        GetBalanceRequestBody body = new GetBalanceRequestBody();
    }

    private static SoapApi api;

    /**
     * Builds the Retrofit client on first use and reuses it afterwards; synchronized so that two
     * threads arriving at the same time can't both build it.
     */
    private static synchronized SoapApi getApi() {
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl(URL)
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build()
                    .create(SoapApi.class);
        }
        return api;
    }

    /**
     * The Call is returned unexecuted, so the caller chooses between execute and enqueue.
     */
    public static Call<ResponseBody> listSIM(String phone) {
        ListSIMRequestMSISDN msisdn = new ListSIMRequestMSISDN();
        msisdn.setMsisdn(phone);
        ListSIMRequestListSIM listSIM = new ListSIMRequestListSIM();
        listSIM.setMSISDN(msisdn);
        ListSIMEnvelope envelope = new ListSIMEnvelope();
        envelope.body.setListSIMRequestData(listSIM);
        return getApi().listSIM(envelope);
    }

    public static Call<ResponseBody> getBalance(String iccid) {
        GetBalanceRequestICCID requestIccid = new GetBalanceRequestICCID();
        requestIccid.setIccid(iccid);
        GetBalanceRequestGetBalance getBalance = new GetBalanceRequestGetBalance();
        getBalance.setICCID(requestIccid);
        GetBalanceEnvelope envelope = new GetBalanceEnvelope();
        envelope.body.setGetBalance(getBalance);
        return getApi().getBalance(envelope);
    }

    // Код ошибки из SOAP Fault ответа, 0 если ошибки нет
    public static Integer hasError(String body) {
        // Any faultcode element counts as an error; without one the result is 0.
        String fault = tagValue(body, "faultcode");
        if (fault == null) return 0;
        // All non-digits are stripped, so "Client1.2" gives 12 and "Server" gives
        // ERROR_CODE_UNKNOW; a digit run too long for an int makes parseInt throw
        // NumberFormatException.
        String code = fault.replaceAll("\\D", "");
        return code.isEmpty() ? ERROR_CODE_UNKNOW : Integer.parseInt(code);
    }

    public static String getICCID(String body) {
        String iccid = tagValue(body, "ICCID");
        // A missing tag gives an empty string rather than null.
        return iccid == null ? "" : iccid.trim();
    }

    public static String getBalanceVal(String body) {
        String balance = tagValue(body, "Balance");
        return balance == null ? "" : balance.trim();
    }

    /**
     * Finds the first element with this exact, case-sensitive name under any namespace prefix,
     * with or without attributes, and returns its text up to the next '<'. For "<ns:Balance
     * type=\"x\"> 12.5 </ns:Balance>" it returns " 12.5 ". "<BalanceX>" does not match, because
     * the name must be followed by whitespace or '>'. A self-closing tag doesn't match either. An
     * element that has children yields only the text before its first child.
     */
    private static String tagValue(String body, String tag) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>([^<]*)<").matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }
}
