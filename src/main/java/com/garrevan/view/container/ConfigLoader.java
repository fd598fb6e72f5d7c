/*
 * Parses a model's config.xml into a Config and caches it in a static map keyed by model id, so
 * getConfig and findConfig return null until loadConfig has succeeded for that id. The root
 * element's attributes are copied into the Config. The inner markup of a help element is kept as
 * raw XML text. Each dvid element under notify becomes a DvidInfo holding its attributes and a
 * parsed condition.
 */
package com.garrevan.view.container;

import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.view.domain.Config;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.util.ActionXmlParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigLoader {

	private static final String TAG = ConfigLoader.class.getSimpleName();
	/**
	 * Created by the first loadConfig call. A later successful load for the same model id replaces
	 * the earlier entry.
	 */
	private static Map<String, Config> configs = null;

	public static Config getConfig(String modelId) {
		return configs == null ? null : configs.get(modelId);
	}
	
	/**
	 * Same lookup as getConfig, but a null key also returns null instead of being passed to the
	 * map.
	 */
	public static Config findConfig(String key)
	{
		if (configs == null || key == null)
			return null;
		
		return configs.get(key);
	}

	/**
	 * Serializes the whole help node back to XML text and returns what lies between the end of the
	 * opening help tag and the last closing help tag, so nested markup is kept as text. For
	 * example, <help a="1"><b>x</b></help> gives <b>x</b>.
	 */
	private static String getHelpContent(Node node) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			DOMSource source = new DOMSource(node);
			StreamResult result = new StreamResult(output);
			transformer.transform(source, result);
		} catch (Exception e) {
			Logger.d(TAG, e.getMessage());
		}
		String xml = output.toString();
		// The transformer output can start with an XML declaration, so the opening tag is searched
		// for by name rather than by taking the first '>'.
		int startIndex = xml.indexOf("<help");
		int index = xml.indexOf(">", startIndex);
		int endIndex = xml.lastIndexOf("</help>");
		// A self-closing <help/> has no closing tag, so endIndex is -1 and an empty string is
		// returned. The same happens when serialization failed and left the output empty.
		if (endIndex <= index) {
			return "";
		}
		String helpContent = xml.substring(index + 1, endIndex).trim();
		return helpContent;
	}

	/**
	 * Only element children named exactly dvid are used; text, comments and other elements are
	 * skipped. Each dvid receives all of its attributes, then a condition parsed from the same
	 * node, and is appended to the config in document order.
	 */
	private static void parseDvids(Config config, Node node) {
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node dvidNode = childNodes.item(i);
			if (dvidNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (!dvidNode.getNodeName().equals("dvid")) {
				continue;
			}
			NamedNodeMap attributes = dvidNode.getAttributes();
			if (attributes == null) {
				continue;
			}
			DvidInfo dvid = new DvidInfo();
			for (int j = 0; j < attributes.getLength(); j++) {
				Node item = attributes.item(j);
				String key = item.getNodeName();
				String value = item.getNodeValue();
				dvid.setAttribute(key, value);
			}
			dvid.setCondition(ActionXmlParser.parseCondition(dvidNode, null));
			config.addDvid(dvid);
		}
	}

	/**
	 * Returns true only when config.xml in the folder was opened and parsed and its root element
	 * is config. In that case the new Config is stored under modelId. A missing file, another root
	 * name, or any exception returns false and leaves the cache unchanged. The stream is closed in
	 * finally on every exit path.
	 */
	public static boolean loadConfig(String modelId, String folder) {
		boolean success = false;
		if (configs == null) {
			configs = new HashMap<String, Config>();
		}
		InputStream input = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体；解析器不支持时忽略
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			input = ImageFileHelper.openFileStream(folder, "config.xml");
			if (input == null) {
				Logger.d(TAG, "Device config xml load fail.");
				return false;
			}
			Document document = builder.parse(input);
			Element root = document.getDocumentElement();
			if (!root.getNodeName().equals("config")) {
				return false;
			}
			Config config = new Config();
			NamedNodeMap attributes = root.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attr = attributes.item(i);
				String key = attr.getNodeName();
				String value = attr.getNodeValue();
				config.setAttribute(key, value);
			}
			NodeList childNodes = root.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node child = childNodes.item(i);
				// Only help and notify children are handled. If help appears more than once the
				// last one wins, while several notify elements all add their dvids.
				if (child.getNodeType() != Element.ELEMENT_NODE) {
					continue;
				}
				String nodeName = child.getNodeName();
				if (nodeName.equals("help")) {
					config.setHelp(getHelpContent(child));
				} else if (nodeName.equals("notify")) {
					parseDvids(config, child);
				}
			}

			// Stored only after the whole document has been walked, so a failure partway never
			// leaves a partial Config in the cache.
			configs.put(modelId, config);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}
}
