/*
 * Holds the web services read from the project XML and finds them by service id or by the id of
 * one of their methods. loadServices fills the list. A service whose id is already present is
 * replaced by the newly read one. Lookups return the first match in list order, or null.
 */
package com.quaberix.flexcoder2.managers;

import com.quaberix.flexcoder2.tools.Utilities;

import java.util.Vector;

import app.data.WebService;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceRegistry {

	private static ServiceRegistry instance = null;

	
	protected Vector<WebService> services=new Vector<WebService>(); 
	
	private ServiceRegistry(){
	}

	
	public synchronized static ServiceRegistry getInstance(){
		if(Utilities.isNull(instance)){
			instance=new ServiceRegistry();
		}
		return instance;
	}

	public WebService getServiceById(int id){
		// Linear search by service id; null when no service has it.
		for(int i=0;i<services.size();i++){
			if(services.elementAt(i).getId()==id){
				return services.elementAt(i);
			}
		}
		return null;
	}

	// the service that holds the method with this id
	public WebService findServiceMatching(int methodId){
		for(int i=0;i<services.size();i++){
			// When several services hold the method id, the first one in the list wins.
			if(services.elementAt(i).findMethod(methodId)!=null){
				return services.elementAt(i);
			}
		}
		return null;
	}

	// WEBSERVICES: each child is a service @Id @Name @Url @IsSoap holding its methods
	public void loadServices(Node servicesNode){
		NodeList serviceNodes=servicesNode.getChildNodes();
		for(int i=0;i<serviceNodes.getLength();i++){
			Node serviceNode=serviceNodes.item(i);
			if(serviceNode.getNodeType()!=Node.ELEMENT_NODE){
				continue;
			}
			try{
				// A missing Id throws a NullPointerException and a non-numeric one throws a
				// NumberFormatException; both are caught below, so only that service is skipped
				// and the rest still load.
				int id=Integer.parseInt(serviceNode.getAttributes().getNamedItem("Id").getNodeValue());
				String name=serviceNode.getAttributes().getNamedItem("Name")==null?"":serviceNode.getAttributes().getNamedItem("Name").getNodeValue();
				String url=serviceNode.getAttributes().getNamedItem("Url")==null?"":serviceNode.getAttributes().getNamedItem("Url").getNodeValue();
				// A missing IsSoap means SOAP; only the exact text "1" is true, so "true" gives a
				// non-SOAP service.
				String soap=serviceNode.getAttributes().getNamedItem("IsSoap")==null?"1":serviceNode.getAttributes().getNamedItem("IsSoap").getNodeValue();
				WebService service=new WebService(id,name,url,soap.compareTo("1")==0);
				service.readXml(serviceNode);
				// A reloaded id drops the old object and appends the new one at the end, so the
				// list order can change.
				WebService old=getServiceById(id);
				if(old!=null){
					services.remove(old);
				}
				services.add(service);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
