/*
 * Attributes are read on each call. A missing order attribute reads as empty, so getOrder throws
 * NumberFormatException.
 */
package com.cg.brevir.grinder.adaptor;

import org.w3c.dom.Element;

/**
 * Wraps one File element of the manifest.
 */
public class FileManifestFileAdaptor
{
    private final Element obj;

    public FileManifestFileAdaptor(Element obj)
    {
        this.obj = obj;
    }

    public int getOrder()
    {
        return Integer.parseInt(obj.getAttribute("order"));
    }

    public String getFilename()
    {
        return obj.getAttribute("filename");
    }
}
