/*
 * Reads the File entries of a manifest XML element and returns their file names, sorted ascending
 * by each entry's order value, either as an array or as a stream. Both methods run the same XPath
 * query and wrap each match in a FileManifestFileAdaptor to read its order and file name.
 */
package com.cg.brevir.grinder.adaptor;

import cg.cz.support.XmlHelper;

import cz.cgm.saplicensing.support.NodeLists;

import java.io.IOException;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileManifestAdaptor
{
    private final Element element;

    public FileManifestAdaptor(Element element)
    {
        this.element = element;
    }

    /**
     * Collects eagerly, so the whole list is sorted and materialized before returning. An element
     * with no File entries yields an empty array.
     */
    public String[] getOrderedFilenameList()
            throws SAXException, ParserConfigurationException,
                    XPathExpressionException, IOException
    {
        final NodeList nodeList = XmlHelper.selectFromXml(element, "//File");
        final String[] result = NodeLists.NodeListStream(nodeList)
                .map(n -> new FileManifestFileAdaptor((Element) n))
                .sorted(Comparator.comparingInt(FileManifestFileAdaptor::getOrder))
                .map(fmf -> fmf.getFilename())
                .toArray(String[]::new);
        return result;
    }

    /**
     * Only the XPath query runs here. The sort happens when the caller consumes the stream, which
     * can be done only once.
     */
    public Stream<String> getOrderedFilenameStream()
            throws SAXException, ParserConfigurationException,
            XPathExpressionException, IOException
    {
        final NodeList nodeList = XmlHelper.selectFromXml(element, "//File");
        final Stream<String> result = NodeLists.NodeListStream(nodeList)
                .map(n -> new FileManifestFileAdaptor((Element) n))
                .sorted(Comparator.comparingInt(FileManifestFileAdaptor::getOrder))
                .map(fmf -> fmf.getFilename());
        return result;
    }
}
