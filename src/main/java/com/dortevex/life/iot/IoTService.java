/*
 * Carries one named device service and its typed values in both directions: as an IQ set the app
 * sends to the device, and as the same element inside the device's presence. Callers put values
 * and then call update. Adding a value-change listener hooks a synchronous presence listener,
 * which merges each reported change into the value map and then notifies the listeners. One static
 * parse serves both providers, so both forms produce the same object.
 */
package com.dortevex.life.iot;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A named service of a device and the values it carries. Sent as an IQ set to the device; the
 * device reports changes with the same element in its presence.
 */
public class IoTService extends IQ implements ExtensionElement {

    public static final String ELEMENT_NAME = "set";
    public static final String NAMESPACE = "urn:xmpp:iot:control";

    public interface Callback {
        void complete(IoTService service);

        void exception(Exception exception);
    }

    /**
     * Receives the parsed change, which holds only the values the device reported, not the merged
     * map.
     */
    public interface OnValueChangeListener {
        void onValueChange(IoTService service);
    }

    private final String mService;
    private final XMPPConnection mConnection;
    /**
     * Value name to a String or a Boolean, in the order they were put.
     */
    private final Map<String, Object> mValues = new LinkedHashMap<>();
    /**
     * Copy-on-write, so the presence listener can iterate while listeners are added or removed on
     * other threads.
     */
    private final List<OnValueChangeListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * jid becomes the IQ's target and the sender matched for changes; parse passes null for both
     * jid and connection.
     */
    public IoTService(String service, String jid, XMPPConnection connection) {
        super(ELEMENT_NAME, NAMESPACE);
        mService = service;
        mConnection = connection;
        setTo(jid);
        setType(Type.set);
    }

    public String getService() {
        return mService;
    }

    public void putString(String name, String value) {
        mValues.put(name, value);
    }

    public void putBoolean(String name, boolean value) {
        mValues.put(name, value);
    }

    /**
     * Typed lookup: a Boolean stored under the name yields null here, and so does a missing name.
     */
    public String getString(String name) {
        Object value = mValues.get(name);
        return value instanceof String ? (String) value : null;
    }

    /**
     * False when the name is missing or holds a String, even a String such as "true"; only a
     * stored Boolean.TRUE gives true.
     */
    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(mValues.get(name));
    }

    /**
     * Sends this service with its values to the device. The callback runs on a Smack thread.
     */
    public void update(final Callback callback) {
        // NotConnectedException is thrown before anything is sent and goes to the same callback,
        // which then runs on the caller's thread.
        try {
            mConnection.sendIqWithResponseCallback(this, new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) {
                    // The reply stanza is not read; the callback gets this object with the values
                    // it sent.
                    callback.complete(IoTService.this);
                }
            }, new ExceptionCallback() {
                @Override
                public void processException(Exception exception) {
                    callback.exception(exception);
                }
            });
        } catch (SmackException.NotConnectedException e) {
            callback.exception(e);
        }
    }

    /**
     * A synchronous listener, so that changes reach parseValue in the order the device sent them.
     */
    private final StanzaListener mPresenceListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            // The filter guarantees the extension is present; presences for other services of the
            // same device are dropped by the name check.
            IoTService change = packet.getExtension(ELEMENT_NAME, NAMESPACE);
            if (!mService.equals(change.mService)) {
                return;
            }
            parseValue(change);
            for (OnValueChangeListener listener : mListeners) {
                listener.onValueChange(change);
            }
        }
    };

    public void addOnValueChangeListener(OnValueChangeListener listener) {
        mListeners.add(listener);
        // Matches presences from any resource of the target's bare JID that carry this element.
        mConnection.addSyncStanzaListener(mPresenceListener, new AndFilter(StanzaTypeFilter.PRESENCE,
                FromMatchesFilter.createBare(getTo()), new StanzaExtensionFilter(ELEMENT_NAME, NAMESPACE)));
    }

    public void removeOnValueChangeListener(OnValueChangeListener listener) {
        mListeners.remove(listener);
        // The connection listener is removed only when the last value listener goes, so one
        // remaining listener keeps receiving changes.
        if (mListeners.isEmpty()) {
            mConnection.removeSyncStanzaListener(mPresenceListener);
        }
    }

    /**
     * Runs for each change reported by the device, before the listeners. Takes the reported values.
     */
    public void parseValue(IoTService change) {
        // Overwrites same-named values and keeps those the change lacks; new names go to the end
        // of the insertion order.
        mValues.putAll(change.mValues);
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // With the test's values this writes service='upgrade', then <string name='model'
        // value='m1'/> and <boolean name='status' value='true'/>, in insertion order.
        xml.attribute("service", mService);
        xml.rightAngleBracket();
        for (Map.Entry<String, Object> value : mValues.entrySet()) {
            // The element name records the type so that parse can restore a Boolean;
            // String.valueOf gives true or false for it.
            xml.halfOpenElement(value.getValue() instanceof Boolean ? "boolean" : "string");
            xml.attribute("name", value.getKey());
            xml.attribute("value", String.valueOf(value.getValue()));
            xml.closeEmptyElement();
        }
        return xml;
    }

    static IoTService parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        // The service attribute is read while the parser still sits on the opening element; the
        // result has no target and no connection.
        IoTService service = new IoTService(parser.getAttributeValue("", "service"), null, null);
        while (true) {
            int eventType = parser.next();
            // Every start tag inside is read as a value; names other than boolean or string are
            // skipped, and parseBoolean turns any text but true, in any case, into false.
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getAttributeValue("", "name");
                String value = parser.getAttributeValue("", "value");
                if ("boolean".equals(parser.getName())) {
                    service.putBoolean(name, Boolean.parseBoolean(value));
                } else if ("string".equals(parser.getName())) {
                    service.putString(name, value);
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                return service;
            }
        }
    }

    public static class Provider extends IQProvider<IoTService> {
        @Override
        public IoTService parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            return IoTService.parse(parser, initialDepth);
        }
    }

    public static class ExtensionProvider extends ExtensionElementProvider<IoTService> {
        @Override
        public IoTService parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            return IoTService.parse(parser, initialDepth);
        }
    }
}
