package cg.cz.support;

import cz.cgm.saplicensing.support.NodeLists;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Finds servercore.xml and reads its parameter elements.
 */
public class ConfigHelper {

    /**
     * Four folders up from the WAR path, then config/servercore.xml.
     */
    public static Path getServerCoreConfigPath(String warPath) {
        Path result = Paths.get(warPath).getParent().getParent().getParent().getParent()
                .resolve("config").resolve("servercore.xml");
        return result;
    }

    /**
     * The text of the first parameter element with this name. No such element, or null content
     * (the file was missing), gives null.
     */
    public static String getConfigValueByParameter(byte[] configContent, String parameter)
            throws IOException, XPathExpressionException, SAXException, ParserConfigurationException {
        String result = null;
        if (configContent != null) {
            Element root = XmlHelper.parseXml(configContent);
            result = NodeLists.NodeListStream(XmlHelper.selectFromXml(root, "//parameter"))
                    .map(n -> (Element) n)
                    .filter(e -> parameter.equals(e.getAttribute("name")))
                    .map(Element::getTextContent)
                    .findFirst().orElse(null);
        }
        return result;
    }
}
