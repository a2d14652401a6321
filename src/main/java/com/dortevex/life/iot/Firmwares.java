/*
 * Carries firmware information for IoT devices as an XMPP IQ whose child is a query element in the
 * urn:xmpp:iot:firmware namespace. The nested Provider turns incoming stanzas into a list of
 * FirmwareInfo entries, getIQChildElementBuilder writes outgoing ones, and the Filter matches
 * stanzas already parsed into this type. Entries are looked up by jid, and only the jid of each
 * entry is written back out.
 */
package com.dortevex.life.iot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.SimpleIQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @description 固件信息查询
 */

public class Firmwares extends SimpleIQ {

    public static final String ELEMENT_NAME = "query";
    public static final String NAMESPACE = "urn:xmpp:iot:firmware";

    public Firmwares() {
        super(ELEMENT_NAME, NAMESPACE);
    }

    /**
     * Entries are kept in the order they were added or parsed; entries with the same jid are all
     * kept, and a lookup returns the earliest.
     */
    List<FirmwareInfo> infos = new ArrayList<>();


    public void addFirmwareInfo(FirmwareInfo info) {
        infos.add(info);
    }

    /**
     * Scans the list linearly, comparing each entry's jid with the argument, and returns the first
     * match, or null when nothing matches or the list is empty.
     */
    public FirmwareInfo getFirmwareInfo(String jid) {
        for (FirmwareInfo info : infos) {
            if (info.getJid().equals(jid)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns the backing list itself, so adding or removing through it changes what
     * getIQChildElementBuilder writes.
     */
    public List<FirmwareInfo> getFirmwareInfos() {
        return infos;
    }

    /**
     * Reads events after the query start tag; each item tag opens a new entry, and the child tags
     * that follow fill in that most recent entry until the next item.
     */
    public static class Provider extends IQProvider<Firmwares> {
        @Override
        public Firmwares parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            Firmwares firmwares = new Firmwares();
            FirmwareInfo info = null;
            while (true) {
                int eventType = parser.next();
                switch (eventType) {
                    // Events other than start and end tags are skipped.
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        switch (tag) {
                            case "item":
                                info = new FirmwareInfo();
                                // The jid is taken from the item's first attribute by position,
                                // whatever that attribute is named.
                                info.setJid(parser.getAttributeValue(0));
                                firmwares.addFirmwareInfo(info);
                                break;
                            case "type":
                                info.setType(parser.nextText());
                                break;
                            case "model":
                                info.setModel(parser.nextText());
                                break;
                            case "url":
                                info.setUrl(parser.nextText());
                                break;
                            case "os":
                                info.setOs(parser.nextText());
                                break;
                            case "canUpgrade":
                                // Boolean.valueOf yields true only for the text true in any letter
                                // case; for example, yes or 1 gives false.
                                info.setCanUpgrade(Boolean.valueOf(parser.nextText()));
                                break;
                            case "lastVersion":
                                info.setLastVersion(parser.nextText());
                                break;
                            case "curVersion":
                                info.setCurVersion(parser.nextText());
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Only the end tag at the starting depth, which is the closing query tag,
                        // ends parsing; end tags of item and its children are passed over.
                        if (parser.getDepth() == initialDepth) {
                            return firmwares;
                        }
                }
            }
        }
    }

    public static class Filter implements PacketFilter {
        @Override
        public boolean accept(Stanza packet) {
            // Matches by runtime type only, so it accepts any stanza the provider produced,
            // whatever its sender or IQ type.
            if (packet instanceof Firmwares) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the query opening tag before children are appended; with no entries, the element
        // is still written with an empty body.
        xml.rightAngleBracket();
        for (FirmwareInfo info : infos) {
            xml.append(info.toXML());
        }

        return xml;
    }

    public static class FirmwareInfo {
        private String jid;
        private String type;
        private String model;
        private String name;
        private String url;
        private String os;
        private boolean canUpgrade;
        private String lastVersion;
        private String curVersion;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getOs() {
            return os;
        }

        public void setOs(String os) {
            this.os = os;
        }

        public boolean isCanUpgrade() {
            return canUpgrade;
        }

        public void setCanUpgrade(boolean canUpgrade) {
            this.canUpgrade = canUpgrade;
        }

        public String getLastVersion() {
            return lastVersion;
        }

        public void setLastVersion(String lastVersion) {
            this.lastVersion = lastVersion;
        }

        public String getCurVersion() {
            return curVersion;
        }

        public void setCurVersion(String curVersion) {
            this.curVersion = curVersion;
        }

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Writes a self-closing item element that carries only the jid attribute; type, model,
         * versions and the other fields are not serialized, so a parsed entry loses them when
         * written back.
         */
        public XmlStringBuilder toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("item");
            xml.attribute("jid", jid);
            xml.closeEmptyElement();
            return xml;
        }

        @Override
        public String toString() {
            return toXML().toString();
        }
    }

}
