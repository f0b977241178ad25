/*
 * Checks that ChannelItemParser.parseItems keeps only items under channels whose type attribute
 * matches the requested type, with "all" keeping every channel. It also checks that each item's
 * id, link and dates are filled, and that an escaped ampersand in a link comes back as one "&"
 * without cutting the URL short.
 */
package com.melvitix.core.parser;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.xml.sax.InputSource;

import com.melvitix.core.model.ChannelItem;

public class ChannelItemParserTest {

    @Test
    public void keepsOnlyTheRequestedChannelOrAll() throws Exception {
        // Two channels with one item each, so "ad" gives 1 item and "all" gives 1 + 1 = 2; only
        // the "ad" item carries dates.
        String doc = "<rss><channel type=\"ad\"><item n=\"7\"><link>http://a</link>"
                + "<startDate>20150101</startDate><endDate>20151231</endDate></item></channel>"
                + "<channel type=\"news\"><item n=\"8\"><link>http://b</link></item></channel></rss>";
        List ads = ChannelItemParser.parseItems(new InputSource(new StringReader(doc)), "ad");
        assertEquals(1, ads.size());
        ChannelItem item = (ChannelItem) ads.get(0);
        assertEquals(7, item.getId());
        assertEquals("http://a", item.getLink());
        assertEquals("20151231", item.getEndDate());
        // A new StringReader is needed here because the first parse has already read the other one
        // to its end.
        assertEquals(2, ChannelItemParser.parseItems(new InputSource(new StringReader(doc)), "all").size());
    }

    @Test
    public void keepsTheWholeLinkAroundAnEscapedAmpersand() throws Exception {
        // "&amp;" sits in the middle of the link, so a parser that kept only the text after the
        // entity would return "page=2".
        String doc = "<rss><channel type=\"ad\"><item n=\"7\"><link>http://a/ad.do?id=1&amp;page=2</link>"
                + "<startDate>20150101</startDate></item></channel></rss>";
        ChannelItem item = (ChannelItem) ChannelItemParser.parseItems(new InputSource(new StringReader(doc)), "ad").get(0);
        assertEquals("http://a/ad.do?id=1&page=2", item.getLink());
        assertEquals("20150101", item.getStartDate());
    }
}
