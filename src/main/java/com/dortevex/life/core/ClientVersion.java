/*
 * Models the client version query as an IQ. The nested Provider turns an incoming query element
 * into a ClientVersion by reading the child elements it knows. The outgoing builder writes name,
 * package name, version and a fixed OS. The nested Filter matches stanzas that are already
 * ClientVersion instances.
 */
package com.dortevex.life.core;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.SimpleIQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ClientVersion extends SimpleIQ {

	public static final String ELEMENT_NAME="query";
	public static final String NAMESPACE="urn:xmpp:client:version:1";
	
	public static class Provider extends IQProvider<ClientVersion> {

		/**
		 * Loops over parser events and returns once an end tag is seen at initialDepth, which is
		 * the close of the query element; child tags not named below are skipped, each named one
		 * is read whole by nextText, and a field stays null when its element is absent.
		 */
		@Override
		public ClientVersion parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
			ClientVersion version = new ClientVersion();
			
			while(true){
				int eventType = parser.next();
				
				switch (eventType) {
				case XmlPullParser.START_TAG:
					switch(parser.getName()){
					case "name":version.name = parser.nextText();break;
					case "packagename":version.packageName = parser.nextText(); break;
					case "version":version.version = parser.nextText();break;
					case "os":version.os= parser.nextText();break;
					case "url":version.url = parser.nextText(); break;
					case "message":version.message = parser.nextText();break;
					}
					break;
				case XmlPullParser.END_TAG:
					if(parser.getDepth()==initialDepth){
						return version;
					}
					break;
				}
			}
		}
	}
	
	private String name,packageName, version, os,url,message;
	
	public ClientVersion(){
		super(ELEMENT_NAME, NAMESPACE);
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getPackageName(){
		return packageName;
	}
	
	public void setPackageName(String packageName){
		this.packageName = packageName;
	}
	
	public String getVersion(){
		return version;
	}
	
	public void setVersion(String version){
		this.version = version;
	}
	
	public String getOS(){
		return os;
	}
	
	public void setOS(String os){
		this.os = os;
	}
	
	public String getUrl(){
		return url;
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	public String getMessage(){
		return message;
	}
	
	public void setMessage(String message){
		this.message = message;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.element("name",name);
		xml.element("packagename",packageName);
		xml.element("version",version);
		// The os element is always the literal "Android", whatever setOS stored; url and message
		// are read by the provider but not written here.
		xml.element("os","Android");
		
		return xml;
	}

	/**
	 * Accepts a stanza only when it is a ClientVersion object; every other stanza type is
	 * rejected.
	 */
	public static class Filter implements PacketFilter{

		@Override
		public boolean accept(Stanza packet) {
			if(packet instanceof ClientVersion){
				return true;
			}
			
			return false;
		}
		
	}
}
