/*
 * The SAX callbacks track one open item at a time. startElement opens an item or counts depth
 * inside it, characters collects text, and endElement either stores a direct child's text or adds
 * the finished item to _items.
 */
package com.quavaren.xml;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Collects every element with the given name as an item: a map of its child elements' names to
 * their trimmed texts. Each parse starts with a new, empty list.
 */
public class GenericXmlItemHandler extends XmlItemHandler {

	public final String _itemElementName;
	public ArrayList<HashMap<String, String>> _items = new ArrayList<HashMap<String, String>>();
	/** The item being parsed, null outside one, and the element depth inside it. */
	public HashMap<String, String> _item;
	public int _depth;
	public final StringBuilder _text = new StringBuilder();

	public GenericXmlItemHandler(String itemElementName) {
		_itemElementName = itemElementName;
	}

	@Override
	public void startDocument() {
		// A new list, so results handed out from an earlier parse stay as they were
		_items = new ArrayList<HashMap<String, String>>();
		_item = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (_item != null) {
			// Only direct children reset the text, so the text of deeper elements joins their
			// parent's: in <a><b>y</b></a> the item gets a="y".
			if (++_depth == 1) {
				_text.setLength(0);
			}
		} else if (qName.equals(_itemElementName)) {
			_item = new HashMap<String, String>();
			_depth = 0;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (_item != null) {
			_text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (_item == null) {
			return;
		}
		if (_depth == 0) {
			_items.add(_item);
			_item = null;
		} else if (_depth-- == 1) {
			// A repeated child name keeps the last text, and an empty child gives "".
			_item.put(qName, _text.toString().trim());
		}
	}

	@Override
	public int size() {
		return _items.size();
	}
}
