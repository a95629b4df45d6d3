/*
 * Describes one web service endpoint: an id, display name, URL, SOAP flag, and a list of
 * WebServiceMethod objects. readXml builds that list from the node's element children, and
 * findMethod looks a method up by id.
 */
package app.data;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebService {

    private int id;
    private String name;

    private boolean soap = true;

    public static String FORMAT_JSON = "JSON";


    public static String METHOD_GET = "GET";
    public static String AUTH_NONE = "No Auth";
    public static String AUTH_BASIC = "Basic Auth";
    public static String AUTH_OAUTH1 = "OAuth 1.0";

    private String url = "";

    private Vector methods = new Vector();

    public WebService(int id, String name, String url, boolean soap) {
        this.id = id;
        this.name = name;
        this.soap = soap;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    /**
     * Linear search that returns the first method with that id, or null when none matches.
     */
    public WebServiceMethod findMethod(int id){
        for(int i=0;i<methods.size();i++)
        {
            WebServiceMethod method = (WebServiceMethod)methods.elementAt(i);
            if (method.getId() == id)
                return method;
        }
        return null;
    }

    public void addMethod(WebServiceMethod method) {
        if (methods == null)
            methods = new Vector();

        methods.add(method);
    }



    /**
     * Each element child needs numeric Id and Name attributes, while ContentId is optional and
     * defaults to "". Methods are appended, so reading twice adds duplicates. Each method receives
     * this service's id, which it later uses to fetch the URL.
     */
    public void readXml(Node node) {

        NodeList nl = node.getChildNodes();
        for(int i=0;i<nl.getLength();i++)
        {
            Node methodItem = nl.item(i);
            if (methodItem.getNodeType() != Node.ELEMENT_NODE)
                continue;

            int id = Integer.parseInt(methodItem.getAttributes().getNamedItem("Id").getNodeValue());
            String name = methodItem.getAttributes().getNamedItem("Name").getNodeValue();
            String contentId = "";
            if (methodItem.getAttributes().getNamedItem("ContentId") != null)
                contentId = methodItem.getAttributes().getNamedItem("ContentId").getNodeValue();

            WebServiceMethod method = new WebServiceMethod(getId(), id, name, contentId);

            method.readXml(methodItem);

            addMethod(method);
        }
    }

    public String getUrl() {
        return url;
    }



    public boolean isSoap() {
        return soap;
    }

    @Override
    public String toString() {
        // Without a name, the label falls back to the id, such as "WS - 7".
        if (name != null)
            return name;
        else
            return "WS - " + id;
    }
}
