package cg.cz.support;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses XML documents and runs XPath queries on their elements.
 */
public class XmlHelper {

    /**
     * Evaluates the XPath with the element as context.
     */
    public static NodeList selectFromXml(Element element, String xpath)
            throws SAXException, ParserConfigurationException,
            XPathExpressionException, IOException {
        NodeList result = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, element, XPathConstants.NODESET);
        return result;
    }

    /**
     * Gives the root element of the document.
     */
    public static Element parseXml(byte[] content) throws SAXException, ParserConfigurationException, IOException {
        Element result = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(content)).getDocumentElement();
        return result;
    }
}
