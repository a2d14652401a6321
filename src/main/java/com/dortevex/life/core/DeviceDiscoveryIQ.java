/*
 * Builds the LAN discovery request, an empty query in its namespace, and turns a device's reply
 * into a map. parse does not use the instance's own state: it scans the reply for that query, then
 * maps each direct child's name to its text until the query closes.
 */
package com.dortevex.life.core;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.SimpleIQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * LAN discovery request, an IQ get with an empty query. A device answers with the same IQ as a
 * result whose query holds one element a field.
 */
public class DeviceDiscoveryIQ extends SimpleIQ {

	public static final String ELEMENT_NAME = "query";
	public static final String NAMESPACE = "urn:xmpp:iot:discovery";

	public DeviceDiscoveryIQ() {
		super(ELEMENT_NAME, NAMESPACE);
	}

	/**
	 * @return each child of the reply's query, element name to text.
	 * @throws XmlPullParserException when the reply is not XML or holds no query.
	 */
	public Map<String, String> parse(String reply) throws XmlPullParserException, IOException {
		XmlPullParser parser = PacketParserUtils.newXmppParser(new StringReader(reply));
		Map<String, String> fields = new HashMap<String, String>();
		// Stays -1 until the discovery query opens; after that it holds the query's depth, which
		// is how its end tag is recognised.
		int queryDepth = -1;
		while (true) {
			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				if (queryDepth < 0) {
					if (ELEMENT_NAME.equals(parser.getName()) && NAMESPACE.equals(parser.getNamespace()))
						queryDepth = parser.getDepth();
				} else {
					// nextText consumes the child up to its end tag, so only the query's own end
					// tag reaches the END_TAG case; a repeated child name keeps the last text.
					fields.put(parser.getName(), parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getDepth() == queryDepth)
					return fields;
				break;
			case XmlPullParser.END_DOCUMENT:
				throw new XmlPullParserException("No discovery query in the reply");
			}
		}
	}
}
