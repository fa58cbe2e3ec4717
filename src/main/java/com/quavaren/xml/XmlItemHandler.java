/*
 * Base for SAX handlers whose item count and optional encoding are read through size and
 * getCustomEncoding.
 */
package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects items from an XML document.
 */
public abstract class XmlItemHandler extends DefaultHandler {

	/** Encoding to parse with instead of the response charset; null unless a subclass sets one. */
	public String _customEncoding;

	public String getCustomEncoding() {
		return _customEncoding;
	}

	/** Number of items parsed. */
	public abstract int size();
}
