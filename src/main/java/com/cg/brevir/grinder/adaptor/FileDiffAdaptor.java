/*
 * Pairs a file name with the XML element of that file's diff, and exposes each Row element that
 * the XPath "//Row" selects from it as a CommandAdaptor.
 */
package com.cg.brevir.grinder.adaptor;

import cg.cz.support.XmlHelper;

import cz.cgm.saplicensing.support.NodeLists;

import java.io.IOException;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileDiffAdaptor
{
    private final Element element;
    private final String fileName;

    public FileDiffAdaptor(String fileName, Element element)
    {
        this.fileName = fileName;
        this.element = element;
    }

    public String getFileName()
    {
        return fileName;
    }

    /**
     * The XPath query runs at call time, but stream mapping is lazy, so each CommandAdaptor is
     * created only as the stream is consumed.
     */
    public Stream<CommandAdaptor> getCommandAdaptors()
            throws SAXException, ParserConfigurationException,
            XPathExpressionException, IOException
    {
        final NodeList nodeList = XmlHelper.selectFromXml(element, "//Row");
        final Stream<CommandAdaptor> nodeStream = NodeLists.NodeListStream(nodeList)
                .map(n -> new CommandAdaptor((Element) n));
        return nodeStream;
    }
}
