package de.ralbezo.tools.updater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Laedt das Firmware-Abbild einer Sprache aus dem Klassenpfad (/firmware/<Sprache>.hex, Intel HEX)
 * als zusammenhaengendes Abbild ab Adresse 0; Luecken sind 0xFF wie geloeschter Flash.
 */
public class FirmwareParser {

	/**
	 * null fuer Cancelled. Lesefehler werden nur ausgegeben.
	 */
	public byte[] getFirmware( Language lang ){
		if( lang == Language.Cancelled ){
			return null;
		}

		byte[] image = new byte[ 0 ];
		try{
			BufferedReader reader = new BufferedReader( new InputStreamReader(
					FirmwareParser.class.getResourceAsStream( "/firmware/" + lang.name() + ".hex" ), StandardCharsets.US_ASCII ) );
			int base = 0;
			int type = 0;
			String line;
			// Record: ':' Anzahl, Adresse (16 Bit), Typ, Daten, Pruefsumme
			while( type != 0x01 && (line = reader.readLine()) != null ){
				line = line.trim();
				if( !line.startsWith( ":" ) ){
					continue;
				}
				int count = Integer.parseInt( line.substring( 1, 3 ), 16 );
				int address = base + Integer.parseInt( line.substring( 3, 7 ), 16 );
				type = Integer.parseInt( line.substring( 7, 9 ), 16 );

				if( type == 0x00 ){				// Daten
					if( address + count > image.length ){
						image = extend( image, address + count );
					}
					for( int i = 0; i < count; i++ ){
						image[ address + i ] = (byte)Integer.parseInt( line.substring( 9 + 2 * i, 11 + 2 * i ), 16 );
					}
				} else if( type == 0x02 ){		// Extended Segment Address
					base = Integer.parseInt( line.substring( 9, 13 ), 16 ) << 4;
				} else if( type == 0x04 ){		// Extended Linear Address
					base = Integer.parseInt( line.substring( 9, 13 ), 16 ) << 16;
				}
			}
			reader.close();
		} catch( IOException e ){
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Verlaengert das Abbild auf length Bytes; die neuen sind 0xFF wie geloeschter Flash.
	 */
	private static byte[] extend( byte[] image, int length ){
		byte[] extended = Arrays.copyOf( image, length );
		Arrays.fill( extended, image.length, length, (byte)0xFF );
		return extended;
	}
}
