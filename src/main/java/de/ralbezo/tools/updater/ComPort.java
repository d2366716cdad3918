package de.ralbezo.tools.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

/**
 * Serielle Schnittstelle zum Bootloader (gnu.io). Geoeffnet wird der erste serielle Port, den die
 * Bibliothek kennt; mit der System-Property gnu.io.rxtx.SerialPorts waehlt ihn der Benutzer.
 * Fehler werden nur ausgegeben.
 */
public class ComPort {

	SerialPort port;
	InputStream in;
	OutputStream out;

	/**
	 * Oeffnet den ersten seriellen Port mit 9600 Baud 8N1; false, wenn keiner zu oeffnen ist.
	 */
	public boolean oeffneSerialPort(){
		try{
			Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();
			while( ports.hasMoreElements() ){
				CommPortIdentifier id = (CommPortIdentifier)ports.nextElement();
				if( id.getPortType() == CommPortIdentifier.PORT_SERIAL ){
					port = (SerialPort)id.open( "RalbeZo3 Firmware Updater", 2000 );
					setBaudrate( 9600 );
					in = port.getInputStream();
					out = port.getOutputStream();
					return true;
				}
			}
		} catch( Exception e ){
			e.printStackTrace();
		}
		return false;
	}

	public void closeSerialPort(){
		if( port != null ){
			port.close();
			port = null;
		}
	}

	public void setBaudrate( int baudrate ){
		try{
			port.setSerialPortParams( baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE );
		} catch( UnsupportedCommOperationException e ){
			e.printStackTrace();
		}
	}

	public void sendSerialPortByte( byte data ){
		sendSerialPortStream( new byte[]{ data } );
	}

	public void sendSerialPortStream( byte[] data ){
		try{
			out.write( data );
			out.flush();
		} catch( IOException e ){
			e.printStackTrace();
		}
	}

	public boolean datenVerfuegbar(){
		try{
			return in.available() > 0;
		} catch( IOException e ){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Alle bisher empfangenen Bytes, aus dem Puffer genommen; null, wenn keine da sind.
	 */
	public byte[] getBufferReceivedData(){
		try{
			int count = in.available();
			if( count > 0 ){
				byte[] data = new byte[ count ];
				return Arrays.copyOf( data, in.read( data ) );
			}
		} catch( IOException e ){
			e.printStackTrace();
		}
		return null;
	}
}
