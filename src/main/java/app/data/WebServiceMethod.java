/*
 * Describes one method of a web service, keyed by its own id and the owning service's id, with
 * separate lists of input and output WebServiceParam objects. readXml fills both lists from
 * grouped XML children, and findParam searches the outputs by name. toXml writes an OBJ element
 * whose URL and SOAP flag come from ServiceRegistry through the service id, followed by the input
 * parameters only.
 */
package app.data;

import com.quaberix.flexcoder2.managers.ServiceRegistry;
import com.quaberix.flexcoder2.tools.Logger;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebServiceMethod {

    public static String KEY_TYPE = "Type";
    public static String KEY_CONTENT_TYPE = "ContentType";
    public static String KEY_HEADER = "Header";
    public static String KEY_AUTH_TYPE = "AuthorizationType";
    public static String KEY_CONSUMER_KEY = "ConsumerKey";
    public static String KEY_CONSUMER_SECRET = "ConsumerSecret";

    private int id;

    private int webServiceId;

    public Vector inputParams = new Vector();

    public Vector outputParams = new Vector();

    private String name;

    public String contentId = "";

    public WebServiceMethod(int webServiceId, int id, String name, String contentId) {
        this.webServiceId = webServiceId;
        this.id = id;
        this.name = name;
        this.contentId =contentId;
    }

    /**
     * The copy gets new lists in which each parameter is rebuilt by the WebServiceParam copy
     * constructor, so adding or removing parameters on one method leaves the other unchanged.
     */
    public WebServiceMethod copy()
    {
        WebServiceMethod method = new WebServiceMethod(webServiceId, id, name, contentId);
        method.setInputParams(getInputParams());
        method.setOutputParams(getOutputParams());
        return method;
    }

    public WebServiceParam findParam(String ws_name)
    {
        Logger.debug(WebServiceMethod.class.getName(), "getWebServiceMethodParam", "ws_name = " + ws_name, 0);
        // Only output parameters are searched, by exact name: the first match wins, and null comes
        // back when none matches.
        if (outputParams != null && outputParams.size()>0)
            for(int j=0; j<outputParams.size();j++)
            {
                WebServiceParam p = (WebServiceParam)outputParams.elementAt(j);
                if (p.getName().compareTo(ws_name) == 0)
                    return p;
            }
        return null;
    }

    public void addParam(WebServiceParam param, boolean inputParam)
    {
        if (inputParam)
            inputParams.add(param);
        else
            outputParams.add(param);
    }


    /**
     * Replaces the list with fresh WebServiceParam copies, and a null argument leaves it empty.
     */
    public void setInputParams(Vector params) {
        inputParams = new Vector();
        if (params != null)
        for(int i=0;i<params.size();i++)
        {
            WebServiceParam ws = (WebServiceParam)params.elementAt(i);
            inputParams.add(new WebServiceParam(ws));
        }
    }

    public void toXml(Document doc, Element node, int WSTableId)
    {
        Element currentElement = doc.createElement("OBJ");
        currentElement.setAttribute("WSTableId", "" + WSTableId);
        currentElement.setAttribute("ContentId", contentId);
        // The service must already be registered under webServiceId, because its URL and SOAP flag
        // are read from the registry. The flag is written as "1" or "0".
        currentElement.setAttribute("WSUrl", ServiceRegistry.getInstance().getServiceById(webServiceId).getUrl());
        currentElement.setAttribute("IsSoap", "" + (ServiceRegistry.getInstance().getServiceById(webServiceId).isSoap() ? "1" : "0"));

        // With no parent node, OBJ becomes the document element, which a DOM Document accepts only
        // once.
        if (node == null)
            doc.appendChild(currentElement);
        else
            node.appendChild(currentElement);

        if (inputParams != null && inputParams.size()>0)
            for(int i=0;i<inputParams.size();i++)
            {
                WebServiceParam wsParam = (WebServiceParam)inputParams.elementAt(i);
                wsParam.toXml(doc, currentElement);
            }

    }

    public void readXml(Node n)
    {
        Logger.debug(WebServiceMethod.class.getName(), "readParamsXML", "", 0);
        String methodSetName = "";
        NodeList ns = n.getChildNodes();
        for(int i=0;i<ns.getLength();i++)
        {
            Node method = ns.item(i);
            // Each child of n is a parameter group: one named INPUT feeds inputParams, and any
            // other name feeds outputParams. Text children have no child nodes and add nothing.
            // Parameters are appended to the existing lists.
            methodSetName = method.getNodeName();

            NodeList params = method.getChildNodes();
            for(int j=0;j<params.getLength();j++)
            {
                Node p = params.item(j);
                if (p.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                WebServiceParam param = new WebServiceParam();
                param.readXml(p);
                addParam(param, methodSetName.compareTo("INPUT") == 0);
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setOutputParams(Vector params) {
        outputParams = new Vector();
        if (params != null)
        for(int i=0;i<params.size();i++)
        {
            WebServiceParam ws = (WebServiceParam)params.elementAt(i);
            outputParams.add(new WebServiceParam(ws));
        }
    }

    public Vector getInputParams() {
        return inputParams;
    }

    public Vector getOutputParams() {
        return outputParams;
    }

    @Override
    public String toString() {
        if (this.name != null)
            return this.name;
        else
            return "WSM - " + id;
    }
}
