package com.shenzhouying.dom4jXml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class XmlTool
{
	/**
	 * Each child of the root element, as its name mapped to its text.
	 */
	public static Map xmlDecoder(String xml) throws DocumentException
	{
		Map map = new HashMap();
		Document document = DocumentHelper.parseText(xml);
		for (Iterator it = document.getRootElement().elementIterator(); it.hasNext();)
		{
			Element element = (Element) it.next();
			map.put(element.getName(), element.getText());
		}
		return map;
	}
}
