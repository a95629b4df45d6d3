/*
 * Turns configuration XML text into loaded pages, services, tables, styles, SQL tables and
 * resources, and builds outgoing query XML from item data sources. One shared instance holds a
 * key/value table and two flags: applicationFound, which parseNodes sets, and resourcesLoaded,
 * which loadStoredExport sets before it replays stored configuration. loadXml parses the text and
 * hands the root to ServiceManager, then parseNodes sends each child to a loader chosen by tag
 * name. Resource sections are written back to storage, and update texts that contain APPLICATION
 * are stored whole. loadStoredExport replays that stored data when its version is newer than the
 * bundled one.
 */
package com.quaberix.flexcoder2.managers;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.tools.Logger;
import com.quaberix.flexcoder2.tools.Utilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlConfigManager {

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static XmlConfigManager instance;
	/**
	 * Raw Hashtable emptied by clearValues at the start of each buildQueryXml and filled by
	 * putValue; Hashtable throws NullPointerException on a null key or value.
	 */
	private Hashtable values;
	/**
	 * parseNodes resets this on each call and sets it when it sees an APPLICATION child; loadXml
	 * reads it right afterwards to decide whether to store the text.
	 */
	boolean applicationFound;
	/**
	 * Once true, parseNodes skips RESOURCES sections unless the call is an update.
	 */
	boolean resourcesLoaded;

	private XmlConfigManager() {
		values = new Hashtable();
		applicationFound = false;
		resourcesLoaded = false;
	}

	public static synchronized XmlConfigManager getInstance() {
		if (Utilities.isNull(instance)) {
			instance = new XmlConfigManager();
		}
		return instance;
	}

	/**
	 * Returns null when no input adds anything, "" when any step throws, and the serialized
	 * QUERYPARAM document otherwise. An input adds XML only if its item has a data source that is
	 * expired or updateThread is true; with three inputs and one expired source, only that source
	 * writes.
	 */
	public String buildQueryXml(Vector inputs, boolean updateThread) {
		try {
			clearValues();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.newDocument();
			Element rootElement = doc.createElement("QUERYPARAM");

			rootElement.setAttribute("EventId", "11");
			rootElement.setAttribute("ActionId", "111");

			boolean queryExists = false;
			doc.appendChild(rootElement);
			if (inputs != null) {
				for (int i = 0; i < inputs.size(); i++) {
					// Each element must be an ItemInput; anything else throws ClassCastException
					// and the method returns "".
					ItemInput vo = (ItemInput) inputs.elementAt(i);

					FlexItem obj = vo.getObject();
					if (obj != null) {
						if (obj.getDataSource() != null && (obj
								.getDataSource().isExpired()
								|| updateThread)) {
							obj.getDataSource().writeXml(doc, rootElement);
							queryExists = true;
						}
					}
				}
			}

			// Returning null here lets callers tell "nothing to query" apart from the "" returned
			// on failure.
			if (!queryExists) {
				return null;
			}

			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			Source src = new DOMSource(doc);
			StringWriter ww = new StringWriter();
			Result dest = new StreamResult(ww);
			transformer.transform(src, dest);
			return ww.toString();

		} catch (Exception e) {
		}
		return "";
	}

	public void clearValues() {

		if (values == null) {
			this.values = new Hashtable();
		}
		values.clear();
	}

	/**
	 * Parses like loadXml, including the readConfig call on the root, but acts only on RESOURCES
	 * children. If parsing fails, nl stays null and the NullPointerException in the second try is
	 * swallowed.
	 */
	public void loadResourcesXml(String xmlFile) {
		InputStream is = null;
		DocumentBuilderFactory factory = null;

		factory = DocumentBuilderFactory.newInstance();
		disableExternalEntities(factory);
		NodeList nl = null;
		try {
			is = new ByteArrayInputStream(xmlFile.getBytes("UTF-8"));

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);

			// item(0) is the first child of the document, which is the root element only when no
			// comment or processing instruction comes before it.
			Node flexNode = doc.getChildNodes().item(0);

			ServiceManager.getInstance().readConfig(flexNode);
			nl = flexNode.getChildNodes();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			int lena = nl.getLength();
			for (int i = 0; i < lena; i++) {

				Node n = nl.item(i);
				String name = n.getNodeName();

				if (name.compareTo("RESOURCES") == 0) {
					DynamicActivity.instance.appState.loadResources(n);
				}

			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Each feature is set on its own, so a parser that rejects one still gets the others turned
	 * off.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (Exception e) {
			}
		}
	}

	public void putValue(String key, String value) {
		if (values == null) {
			this.values = new Hashtable();
		}
		values.put(key, value);
	}

	/**
	 * If parsing fails, nl is null; parseNodes clears applicationFound before it throws, so
	 * nothing is saved and finishLoading is not reached.
	 */
	public void loadXml(String xmlFile, boolean update) {
		InputStream is = null;
		DocumentBuilderFactory factory = null;

		factory = DocumentBuilderFactory.newInstance();
		disableExternalEntities(factory);
		NodeList nl = null;
		try {
			is = new ByteArrayInputStream(xmlFile.getBytes("UTF-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);

			Node flexNode = doc.getChildNodes().item(0);

			ServiceManager.getInstance().readConfig(flexNode);
			nl = flexNode.getChildNodes();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		parseNodes(nl, update);
		// Only updates that carry APPLICATION are stored; loadStoredExport replays this stored
		// copy later.
		if (applicationFound && update) {
			saveXmlFile(xmlFile);
		}
	}

	/**
	 * A type of zero leaves checkUpdateType unchanged; a missing or non-numeric attribute is
	 * ignored.
	 */
	public void parseCheckUpdate(Node n) {
		try {
			int type = Integer.parseInt(n.getAttributes()
					.getNamedItem("type").getNodeValue());
			if (type != 0) {
				DynamicActivity.checkUpdateType = type;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * APPLICATION is parsed only when update is false, but it always sets applicationFound.
	 * finishLoading runs only if every child is handled without an exception.
	 */
	public void parseNodes(NodeList nl, boolean update) {
		try {

			applicationFound = false;
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				Node n = nl.item(i);
				String nname = n.getNodeName();
				if (nname.compareTo("APPLICATION") == 0) {
					if (!update) {
						parseApplication(n);
					}
					applicationFound = true;
				} else if (nname.compareTo("PAGES") == 0) {
					DynamicActivity.instance.pageController.loadPages(n);
				} else if (nname.compareTo("WEBSERVICES") == 0) {
					ServiceRegistry.getInstance().loadServices(n);
				} else if (nname.compareTo("RESOURCES") == 0) {
					// The first load and every update both feed the node to appState and then save
					// what appState writes back, not the incoming node itself.
					String xml = null;
					if (resourcesLoaded == false) {
						DynamicActivity.instance.appState.loadResources(n);
						xml = serializeResources();
					} else if (update) {
						DynamicActivity.instance.appState.loadResources(n);
						xml = serializeResources();
					} else {
						// already loaded and not an update: keep stored resources
						continue;
					}
					// serializeResources returns null on failure, so null is what gets passed on
					// to storage in that case.
					saveResourceFile(xml);
				} else if (nname.compareTo("DATASOURCES") == 0) {
					TableRegistry.getInstance().loadFromXml(n);
				} else if (nname.compareTo("CSSLIST") == 0) {
					StyleRegistry.getInstance().loadFromXml(n);
				} else if (nname.compareTo("TABLES") == 0) {
					SqlManager.getInstance().loadTables(n);
				} else if (nname.compareTo("CHECKUPDATE") == 0) {
					parseCheckUpdate(n);
				} else if (nname.compareTo("MESSAGE") == 0) {
					parseMessage(n);
				}

			}
			DynamicActivity.instance.pageController.finishLoading();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Wraps the resources written by appState in a FLEXCODER root and returns the text, or null on
	 * failure.
	 */
	public String serializeResources() {
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			Element rootElement = doc.createElement("FLEXCODER");
			doc.appendChild(rootElement);
			DynamicActivity.instance.appState.writeResources(doc, rootElement);

			Source src = new DOMSource(doc);
			StringWriter ww = new StringWriter();
			Result dest = new StreamResult(ww);

			Transformer tf = TransformerFactory.newInstance().newTransformer();

			tf.transform(src, dest);
			return ww.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Stored under "xmlFile"; storage failures are ignored.
	 */
	public void saveXmlFile(String xmlFile) {
		try {
			FileStorage storage = FileStorage
					.getInstance(DynamicActivity.instance);
			storage.writeObject("xmlFile", xmlFile);
		} catch (Exception ex) {
		}
	}

	/**
	 * Handles the same sections as parseNodes for APPLICATION's children and sends SYSTEM to
	 * readConfig, but does not handle RESOURCES or MESSAGE and does not call finishLoading.
	 */
	public void parseApplication(Node flexNode) {

		Logger.debug(XmlConfigManager.class.getName(), "parseApplication", "",
				0);
		try {

			NodeList nl = flexNode.getChildNodes();

			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				Node n = nl.item(i);
				String nname = n.getNodeName();
				if (nname.compareTo("SYSTEM") == 0) {
					ServiceManager.getInstance().readConfig(n);
				} else if (nname.compareTo("PAGES") == 0) {
					DynamicActivity.instance.pageController.loadPages(n);
				} else if (nname.compareTo("DATASOURCES") == 0) {
					TableRegistry.getInstance().loadFromXml(n);
				} else if (nname.compareTo("CSSLIST") == 0) {
					StyleRegistry.getInstance().loadFromXml(n);
				} else if (nname.compareTo("TABLES") == 0) {
					SqlManager.getInstance().loadTables(n);
				} else if (nname.compareTo("WEBSERVICES") == 0) {
					ServiceRegistry.getInstance().loadServices(n);
				} else if (nname.compareTo("CHECKUPDATE") == 0) {
					parseCheckUpdate(n);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Hashtable getValues() {
		return this.values;
	}

	/**
	 * Stored under "resourceFile", the key that loadResourceFile reads.
	 */
	public void saveResourceFile(String xml) {
		try {
			FileStorage storage = FileStorage
					.getInstance(DynamicActivity.instance);
			storage.writeObject("resourceFile", xml);
		} catch (Exception ex) {
		}
	}

	/**
	 * Both HEADER and TEXT must be present; if one is missing, the NullPointerException reaches
	 * parseNodes' catch and the remaining children are skipped.
	 */
	public void parseMessage(Node n) {

		String eventHeader = n.getAttributes().getNamedItem("HEADER")
				.getNodeValue();
		String value = n.getAttributes().getNamedItem("TEXT").getNodeValue();
		DynamicActivity.instance.showMessageDialog(eventHeader, value);
	}

	/**
	 * Goes on only when the stored version is greater than the bundled one: a bundled "1.2"
	 * against a stored "1.5" continues, while "1.5" against "1.5" returns false. A missing asset
	 * or a missing stored version throws and returns false. Returns true only when a stored
	 * configuration text exists.
	 */
	public boolean loadStoredExport() {
		try {

			InputStream ins = null;
			String s = "";

			ins = DynamicActivity.instance.getAssets().open(
					DynamicActivity.layoutPrefix + "resources"
							+ DynamicActivity.deviceType + "/system.dat");

			if (ins != null) {
				// Takes available() as the full asset size and reads it with a single call.
				byte[] b = new byte[ins.available()];
				ins.read(b);
				s = new String(b);
				ins.close();
			}

			FileStorage storage = FileStorage
					.getInstance(DynamicActivity.instance);

			String versionNumber = (String) storage.readObject("version");

			float resourceVersionNumber = Float.parseFloat(s);

			if (resourceVersionNumber >= Float.parseFloat(versionNumber)) {
				return false;
			}
			// Resources are loaded first so resourcesLoaded is already true during loadXml, which
			// then skips the RESOURCES section of the stored text.
			resourcesLoaded = loadResourceFile();
			String xmlFile = (String) storage.readObject("xmlFile");
			if (xmlFile != null) {
				// update is false, so APPLICATION is parsed and the text is not saved again.
				loadXml(xmlFile, false);
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Returns true whenever a stored string exists, even if loadResourcesXml fails to parse it.
	 */
	public boolean loadResourceFile() {
		try {
			FileStorage storage = FileStorage
					.getInstance(DynamicActivity.instance);
			String xml = (String) storage.readObject("resourceFile");
			if (xml != null) {
				loadResourcesXml(xml);
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}
}
