package com.melvitix.core.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.xml.sax.InputSource;

import com.melvitix.core.model.BankInformation;
import com.melvitix.core.model.ChannelItem;
import com.melvitix.core.model.ClientVersion;

public class ParsersTest {

    private static InputSource xml(String text) {
        return new InputSource(new StringReader(text));
    }

    @Test
    public void bankInfoParserReadsEachBankFromItsAttributes() throws Exception {
        List banks = BankInfoParser.parseBankInfo(xml("<banks>"
                + "<BankInformation bankId=\"001\" icon=\"bankinfo/a.png\" name=\"Alpha\""
                + " bankUrl=\"http://127.0.0.1/pmbweb1/\" bankIp=\"127.0.0.1\" bandNameFirstChar=\"A\"/>"
                + "<BankInformation bankId=\"002\" name=\"Beta\"/></banks>"));
        assertEquals(2, banks.size());
        BankInformation first = (BankInformation) banks.get(0);
        assertEquals("001", first.bankId);
        assertEquals("bankinfo/a.png", first.icon);
        assertEquals("http://127.0.0.1/pmbweb1/", first.bankUrl);
        assertEquals("A", first.bandNameFirstChar);
        assertNull(((BankInformation) banks.get(1)).bankUrl);
    }

    @Test
    public void clientVersionParserReadsLowerCaseAttributes() throws Exception {
        List versions = ClientVersionParser.parseClientVersions(xml("<root>"
                + "<AndroidClient id=\"1\" version=\"2.0\" versioncode=\"20\" forceupgrade=\"true\""
                + " url=\"http://127.0.0.1/app.apk\" desc=\"new\"/></root>"));
        ClientVersion v = (ClientVersion) versions.get(0);
        assertEquals("20", v.getVersionCode());
        assertEquals("true", v.getForceUpgrade());
        assertEquals("http://127.0.0.1/app.apk", v.getUrl());
    }

    @Test
    public void channelItemParserKeepsOnlyTheRequestedChannel() throws Exception {
        String doc = "<rss><channel type=\"ad\"><item n=\"7\"><link>http://a</link>"
                + "<startDate>20150101</startDate><endDate>20151231</endDate></item></channel>"
                + "<channel type=\"news\"><item n=\"8\"><link>http://b</link></item></channel></rss>";
        List ads = ChannelItemParser.parseItems(xml(doc), "ad");
        assertEquals(1, ads.size());
        ChannelItem item = (ChannelItem) ads.get(0);
        assertEquals(7, item.getId());
        assertEquals("http://a", item.getLink());
        assertEquals("20151231", item.getEndDate());
        assertEquals(2, ChannelItemParser.parseItems(xml(doc), "all").size());
    }
}
