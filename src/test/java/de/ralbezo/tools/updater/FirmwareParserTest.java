/*
 * Checks that FirmwareParser turns each language's hex resource into one 0x320-byte image: a text
 * at address 0, a second text moved to 0x300 by a segment-address record, a gap filled with 0xFF
 * between them, and null for Cancelled.
 */
package de.ralbezo.tools.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FirmwareParserTest {

	@Test
	public void eachLanguageGivesItsImage(){
		for( Language lang : new Language[]{ Language.Deutsch, Language.Nederlands, Language.English, Language.Czech } ){
			byte[] image = new FirmwareParser().getFirmware( lang );

			// The length is 0x320 because extend() grows the image only to the end of the last
			// data record (0x300 + 0x20).
			assertEquals( 0x320, image.length );
			String text = "RalbeZo3 3.36 placeholder firmware, language " + lang.name() + ".";
			assertEquals( text, new String( image, 0, text.length(), StandardCharsets.US_ASCII ) );
			// data ends at 0x240, the 02 record moves the rest to 0x300, up to 0x320; the gap is 0xFF
			assertEquals( lang.name() + " placeholder end", new String( image, 0x300, lang.name().length() + 16, StandardCharsets.US_ASCII ) );
			// These are the first and last bytes of the gap between 0x240 and 0x300, so they check
			// both of its ends.
			for( int i : new int[]{ 0x240, 0x2FF } ){
				assertEquals( lang + " at " + i, (byte)0xFF, image[ i ] );
			}
			assertEquals( '.', image[ 0x31F ] );
		}
		assertNull( new FirmwareParser().getFirmware( Language.Cancelled ) );
	}
}
