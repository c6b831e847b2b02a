package org.cyvino.plugins.googlemapsembed.api.listOfAddresses;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressParser {
  private final static Logger log = LoggerFactory.getLogger(AddressParser.class);
  // We want to preserve original format when processing content which is why we disable pretty printing.
  private final static Document.OutputSettings JSOUP_OUTPUT_SETTINGS = new Document.OutputSettings();

  static {
    JSOUP_OUTPUT_SETTINGS.prettyPrint(false);
  }

  private AddressParser() {
  }

  /**
   * A null body gives an empty list, and blank lines are dropped.
   */
  public static List<String> getAddressesFiltered(String body) {
    if (body == null) {
      return Collections.emptyList();
    }
    Document macroBodyDocument = Jsoup.parse(body);
    // We want to preserve original format when processing content which is why we disable pretty printing.
    macroBodyDocument.outputSettings(JSOUP_OUTPUT_SETTINGS);
    // Insert new line characters for all br tags to allow raw string splitting
    macroBodyDocument.select("br").before("\n").after("\n");

    // Insert new line characters for all paragraph tags to allow raw string splitting
    macroBodyDocument.select("p").before("\n").after("\n");

    String addressesString = macroBodyDocument.html();

    // We want to remove all HTML formatting, making sure not to strip out escaped HTML characters after stripping
    // tags, which is their purpose.
    addressesString = Jsoup.clean(addressesString, "", Safelist.none(), JSOUP_OUTPUT_SETTINGS);

    String[] addresses = addressesString.split("\\R");
    return Arrays.stream(addresses)
        .map(address -> {
          address = StringEscapeUtils.unescapeHtml4(address).trim();
          // Cleaning re-escapes entities, so it is decoded again; otherwise "A & B" would come
          // back as "A &amp; B" and never match.
          String cleanedAddress = StringEscapeUtils.unescapeHtml4(Jsoup.clean(address, "", Safelist.none(),
              JSOUP_OUTPUT_SETTINGS).trim());

          // A line whose decoded text still holds markup is rejected: "&lt;b&gt;Main St" decodes
          // to "<b>Main St", which cleans to "Main St" and throws, and "&lt;b&gt;&lt;/b&gt;"
          // cleans to empty text and throws too.
          if (!address.equals(cleanedAddress)) {
            log.info("Original user input does not match cleaned");

            throw new IllegalArgumentException("Original user input does not match cleaned.");
          }
          return address;
        })
        .filter(address -> !address.trim().isEmpty())
        .collect(Collectors.toList());
  }
}
