/*
 * Builds a set-type IQ in the account reset namespace whose query element carries the
 * constructor's username, password and type as three child elements, in that order.
 */
package com.dortevex.life.core;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.SimpleIQ;

public class AccountReset extends SimpleIQ{
	public static final String ELEMENT_NAME="query";
	public static final String NAMESPACE="urn:xmpp:account:reset";
	
	private String username;
	private String password;
	private String type;
	
	public AccountReset(String username,String password,String type){
		super(ELEMENT_NAME,NAMESPACE);
		
		this.username = username;
		this.password = password;
		this.type = type;
		
		setType(IQ.Type.set);
	}

    @Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // rightAngleBracket closes the opening query tag first; without it the child elements
        // would be written inside the tag itself.
        xml.rightAngleBracket();
        xml.element("username", username);
        xml.element("password",password);
        xml.element("type",type);
        return xml;
    }
	
}
