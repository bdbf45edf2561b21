package cz.cgm.saplicensing.support;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Streams over DOM node lists.
 */
public class NodeLists {

    /**
     * The list's items in order.
     */
    public static Stream<Node> NodeListStream(NodeList nodeList) {
        Stream<Node> result = IntStream.range(0, nodeList.getLength()).mapToObj(nodeList::item);
        return result;
    }
}
