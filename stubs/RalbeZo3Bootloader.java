/*
 * Stand-in for the RalbeZo3 device and its bootloader; the device itself is not rebuilt. It answers
 * only the steps that Main.update() drives, on one end of a pty pair made by socat:
 *
 *   java stubs/RalbeZo3Bootloader.java DEVICE OUT [running|silent|slow]
 *
 * Default: the application firmware runs, 'S' gets no identifier and the start byte 0xE0 is answered
 * with 'B'. running: the bootloader already runs and answers 'S' with its identifier, but not
 * 0xE0. silent: it never answers. slow: like the default, but each page takes 700 ms. On 'E' the
 * flashed bytes are written to OUT and it ends.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class RalbeZo3Bootloader {

	// The 7 bytes that Main.update() compares the answer to 'S' against.
	static final byte[] IDENTIFIER = { 0x46, 0x49, 0x4C, 0x4F, 0x43, 0x55, 0x54 };

	static final int OK = 0x0D;

	public static void main( String[] args ) throws IOException, InterruptedException {
		String mode = args.length > 2 ? args[ 2 ] : "application";
		RandomAccessFile port = new RandomAccessFile( args[ 0 ], "rw" );
		System.out.println( "RalbeZo3 bootloader stand-in on " + args[ 0 ] + ", mode " + mode );
		byte[] flash = new byte[ 0 ];
		int address = 0;

		int command;
		while( ( command = port.read() ) != -1 ){
			if( mode.equals( "silent" ) ){
				continue;
			}
			switch( command ){
				case 'S':
					if( mode.equals( "running" ) ){
						port.write( IDENTIFIER );
					}
					break;
				case 0xE0:
					if( !mode.equals( "running" ) ){
						port.write( 'B' );
						port.read();			// Main's 0x0D
					}
					break;
				case 'e':
					port.write( OK );
					break;
				case 'A':
					address = port.read() << 8 | port.read();
					port.write( OK );
					break;
				case 'L':
					port.readInt();
					port.write( OK );
					break;
				case 'B':
					byte[] page = new byte[ port.read() << 8 | port.read() ];
					port.read();				// 'F'
					port.readFully( page );
					if( address + page.length > flash.length ){
						flash = Arrays.copyOf( flash, address + page.length );
					}
					System.arraycopy( page, 0, flash, address, page.length );
					address += page.length;
					Thread.sleep( mode.equals( "slow" ) ? 700 : 0 );
					port.write( OK );
					break;
				case 'E':
					port.write( OK );
					try( FileOutputStream out = new FileOutputStream( args[ 1 ] ) ){
						out.write( flash );
					}
					return;
			}
		}
	}
}
