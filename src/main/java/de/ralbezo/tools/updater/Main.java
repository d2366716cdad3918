/*
 * Shows a small SWT window whose Update button asks for a firmware language, loads the matching
 * image through FirmwareParser and flashes it to the device over a serial port on a background
 * thread. The UI thread only builds widgets and runs the event loop. The worker never touches
 * widgets directly and posts every label and progress change through Display.asyncExec. The
 * volatile process field names the one worker allowed to keep going: each worker compares itself
 * with it in its waiting loops, and Close clears it before exiting. The serial exchange runs in a
 * fixed order: probe, start the bootloader if needed, erase, address, length, pages, end.
 */
package de.ralbezo.tools.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class Main {

	Shell shell;

	// Variablen
	ProgressBar progress;
	Label labelStatus;
	
	// Buttons
	Button buttonUpdate;
	Button buttonClose;
	
	// Objects
	Language lang;
	/**
	 * Image chosen by the last Update click; each worker reads it once, when update starts that
	 * worker.
	 */
	byte[] firmware;
	
	/**
	 * Set to each newly started worker and cleared by Close; workers poll it so that a replaced or
	 * closed one drops out of its loops. It is volatile so that a change made on the UI thread is
	 * seen by the worker without locking.
	 */
	volatile Thread process;

	public Main() {
	}

	// /////////////////////////////////////////////////////////////////
	// Main
	public static void main(String[] args) {
		Main main = new Main();
		// Any Throwable that escapes setup or the event loop ends up in the error dialog instead
		// of ending the program with no message.
		try {
			main.go();
		} catch (Throwable ex) {
			eventLoopException(ex);
		}
	}

	public void go() {
		Display display = Display.getDefault();
		shell = new Shell(display, SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.CLOSE | SWT.TITLE | SWT.SYSTEM_MODAL);
		shell.setText("RalbeZo3 Firmware Update " + Version.VERSION);

		initComponents();
		shell.open();
		// Runs until the shell is disposed; Close exits the JVM directly, so this loop ends
		// normally only when the shell is disposed some other way, such as the title-bar close.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		display.dispose();
	}

	private void initComponents() {
		shell.setSize(400, 200);
		// Centres the window on the display bounds, e.g. a 1920 x 1080 display puts the 400 x 200
		// window at 760, 440.
		shell.setLocation(Display.getDefault().getBounds().width / 2
				- shell.getBounds().width / 2,
				Display.getDefault().getBounds().height / 2
						- shell.getBounds().height / 2);
		
		// With the 400-pixel width the bar is 340 wide and starts at x 30, leaving 30 pixels on
		// each side.
		int barLength = shell.getBounds().width - 60;
		
		progress = new ProgressBar( shell, SWT.BORDER );
		progress.setBounds( shell.getBounds().width / 2 - barLength / 2, 20, barLength, 20);
		
		labelStatus = new Label( shell, SWT.NONE );
		labelStatus.setText ("Updater " + Version.VERSION + " for Bootloader 3.10");
		labelStatus.setLocation(20, progress.getBounds().y + 40);
		labelStatus.pack();
		
		buttonUpdate = new Button( shell, SWT.PUSH);
		// Both buttons sit 40 pixels below the status label: Update at x 40 and Close at x 210 for
		// the 400-wide window.
		buttonUpdate.setBounds( shell.getBounds().width / 2 - 160, labelStatus.getBounds().y + 40, 150, 30);
		buttonUpdate.setText( "Update Firmware" );
		buttonUpdate.addSelectionListener( new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// The order matters: the serial library file is put in place first, then the
				// dialog blocks in its own event loop until a language is picked, and only then is
				// the image loaded and the worker started; update returns at once for Cancelled.
				checkRXTXdll();
				lang = new SelectLanguageDialog( new Shell( Display.getDefault(), SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.CLOSE | SWT.TITLE | SWT.SYSTEM_MODAL), SWT.NONE).show();
				firmware = new FirmwareParser().getFirmware( lang );
				update( lang );
			}
			
			public void widgetSelected(SelectionEvent e) {
				// Same sequence as the default-selection handler above, so a click and a keyboard
				// activation behave alike.
				checkRXTXdll();
				lang = new SelectLanguageDialog( new Shell( Display.getDefault(), SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.CLOSE | SWT.TITLE | SWT.SYSTEM_MODAL), SWT.NONE).show();
				firmware = new FirmwareParser().getFirmware( lang );
				update( lang );
			}
		});
		
		buttonClose = new Button( shell, SWT.PUSH);
		buttonClose.setBounds( shell.getBounds().width / 2 + 10, labelStatus.getBounds().y + 40, 150, 30);
		buttonClose.setText( "Close" );
		buttonClose.addSelectionListener( new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				
				// Clearing process first makes a running worker see that it is no longer current;
				// System.exit then ends the JVM whether or not the worker has stopped.
				process = null;
				
				shell.close();
				shell.dispose();
				
				System.exit( 0 );
			}
			
			public void widgetSelected(SelectionEvent e) {
				
				process = null;
				
				shell.close();
				shell.dispose();
				
				System.exit( 0 );
			}
		});
		
	}
	

	private void update( Language lang ){
		// Cancelled starts nothing, so any previous worker stays current.
		if( lang == Language.Cancelled ){
			return;
		}
		// The worker keeps the image it was started with, even when a later click sets the field anew.
		final byte[] firmware = this.firmware;
		
		// Assigning the new thread replaces the current worker; an older one still running sees
		// thisThread != process and leaves its waiting loops.
		process = new Thread(){
			public void run(){
				// Captured so that the loops below can compare this worker with the process field.
				Thread thisThread = Thread.currentThread();
				
				boolean open = false;
				
				// Versuche serial port zu oeffnen 
				Runnable r = new Runnable(){
					public void run(){
						labelStatus.setText( "Try to open serial port!" );
						labelStatus.pack();
						labelStatus.redraw();
					}
				};
				// asyncExec queues the label update on the UI thread and returns at once; the
				// worker never waits for it.
				Display.getDefault().asyncExec( r );
				
				// Each worker keeps its own port, so one started later can't send on or close it.
				ComPort com = new ComPort();
				open = com.oeffneSerialPort();
				
				if(open){
					Runnable r1 = new Runnable(){
						public void run(){
								labelStatus.setText( "Serial port open!" );
								labelStatus.pack();
								labelStatus.redraw();
						}
					};
					Display.getDefault().asyncExec( r1 );
				}
				else{
					Runnable r1 = new Runnable(){
						public void run(){
							labelStatus.setText( "Failed to open serial port!" );
							labelStatus.pack();
							labelStatus.redraw();
						}
					};
					Display.getDefault().asyncExec( r1 );
				}
				
				// serial port war nicht zu oeffnen - Ende
				if( !open ){
					com.closeSerialPort();
					return;
				}
				
				// The image is sent in pages of at most 512 bytes, e.g. 1300 bytes go as 512, 512
				// and 276.
				final int PAGE_SIZE = 512;
				int k = 0;
				byte[] page_buffer = new byte[ PAGE_SIZE ];
				char bootchar = 0;
				int timeout;
				byte deleted;
				int count;
				boolean status = true;		// Channel detected
										// checker - look if we detected the bootloader
				// //////////////////////////////////////////////////////////////////////////////////////
				// Sofern die serielle Schnittstelle geoeffnet ist,
				// koennen wir damit loslegen
				if(open){
					// ////////////////////////////////////////////////////////////////////////////
					// Bootkommando senden
					com.getBufferReceivedData();
					// The buffer read just above discards stale input, so the reply read 50 ms
					// after 'S' holds only the device's answer.
					byte request = (byte)'S';
					System.out.println( "Main - Startkommando: " + (char)request );
					
					com.sendSerialPortByte(request);
					try { sleep(50); } catch (InterruptedException e1) { e1.printStackTrace(); }		// Give time for the answer
					byte[] answer = com.getBufferReceivedData();
					
					// With no reply, a zeroed array makes the RALBEZO check fail and leads to the
					// bootloader start path.
					if( answer == null ){
						answer = new byte[ 7 ];
					}
					// Reads indexes 0 to 6, so this and the checks below need a reply of at least
					// seven bytes.
					System.out.println( "Main - answer: " + (char)answer[0] + (char)answer[1] + (char)answer[2] + (char)answer[3] + (char)answer[4] + (char)answer[5] + (char)answer[6] );
					
					
					// Answer auf Bootkommando
					if( answer[0] != 'F' )
						status = false;
					// Any mismatch among the seven expected characters clears status; it stays
					// true only for an exact match in positions 0 to 6.
					if( answer[1] != 'I' )
						status = false;
					if( answer[2] != 'L' )
						status = false;
					if( answer[3] != 'O' )
						status = false;
					if( answer[4] != 'C' )
						status = false;
					if( answer[5] != 'U' )
						status = false;
					if( answer[6] != 'T' )
						status = false;
					
						
					// ////////////////////////////////////////////////////////////////////////////
					// Wir nehmen an es muss zuerst das Bootkommando gesendet werden
					// um herauszufinden, ob entweder der Bootloader laeuft,
					// oder gestartet werden muss!
					timeout=0;
					// status stays true only if the reply spelled RALBEZO, meaning the bootloader
					// already runs.
					if(!status){
						// ////////////////////////////////////////////////////////////////////////////////
						// Bootloader starten
						bootchar = 0x00;
						// Sends the start-bootloader command, then switches the port to 115200
						// baud for the bootloader's replies.
						com.sendSerialPortByte((byte)SerialCommands.START_BOOTLOADER);	// Startkommando
						com.setBaudrate( 115200 );	// Set baudrate to 115200
						// Polls every 10 ms for up to 1001 passes, about 10 s; it ends early once
						// 'B' arrives, which also sets status, or once this worker is no longer
						// current.
						do{
							if( bootchar != 'B' && thisThread == process ){
							
								Runnable r2 = new Runnable(){
									public void run(){
										labelStatus.setText( "Start bootloader!" );
										labelStatus.pack();
										labelStatus.redraw();
									}
								};
								Display.getDefault().asyncExec( r2 );
								
								if(com.datenVerfuegbar()){
									bootchar = (char)com.getBufferReceivedData()[0];
									System.out.println( "Main - Answer avaible: B" );
									if (bootchar == 'B'){
										System.out.println( "Main - Bootloader already started!" );
										com.sendSerialPortByte((byte)0x0D);	// Ok string senden
										status = true;
									}
								}
								
								try { sleep( 10 );
								} catch (InterruptedException e) { e.printStackTrace(); }
								
								timeout++;
							} // if - bootloader found or process abort
							else{
								break;
							}
						} while( timeout <= 1000 );
						
						// timeout passes 1000 only when the loop ran out without seeing 'B';
						// status is still false then, and the check below aborts.
						if( timeout > 1000 ){
							System.out.println( "Main - Timeout waiting for bootloader!" );
						}
					}
					
					// ////////////////////////////////////////////////////////////////////////////
					// Abbruch, wenn der Bootloader nicht laeuft
					if( !status ){
						Runnable r2 = new Runnable(){
							public void run(){
								labelStatus.setText( "RalbeZo3 Bootloader could not been found!" );
								labelStatus.pack();
								labelStatus.redraw();
							}
						};
						Display.getDefault().asyncExec( r2 );
						
						com.closeSerialPort();
						return;
					}
					
					// ///////////////////////////////////////////////////////////////////////////
					// Loeschen des Flash
					com.sendSerialPortByte((byte)'e');							// Erase Flash
					
					// The 'e' erase command was sent just above; the status text is posted after
					// it.
					System.out.println( "Main - delete flash" );
					
					Runnable r2 = new Runnable(){
						public void run(){
							labelStatus.setText( "Delete flash memory!" );
							labelStatus.pack();
							labelStatus.redraw();
						}
					};
					Display.getDefault().asyncExec( r2 );
					
					deleted = 'w';
					timeout=0;
					// Waits for 0x0d. The counter resets on every received byte and counts 1 ms
					// idle sleeps, so about a second of silence ends the wait.
					while( thisThread == process ){
						if(com.datenVerfuegbar()){
							timeout=0;
							
							deleted = com.getBufferReceivedData()[0];
							
							if(deleted == 0x0d ){	// Bootloader haelt an, wenn es geloescht hat
								System.out.println( "Main - Flash deleted" );
								break;
							}
						}
						else{
							try { sleep( 1 );
							} catch (InterruptedException e) { e.printStackTrace(); }
							timeout++;
						}
						
						if(timeout > 1000){
							break;
						}
					}
					
					// ///////////////////////////////////////////////////////////////////////////
					// Page Adresse senden
					System.out.println( "Main - send flash adress" );
					// Sets the page address to 0x0000: 'A', then the high byte, then the low byte.
					com.sendSerialPortByte( (byte)'A' );
					com.sendSerialPortByte( (byte)0x00 );
					com.sendSerialPortByte( (byte)0x00 );
					// Spins without sleeping until a byte arrives or this worker is replaced.
					while( !com.datenVerfuegbar() ){
						if( thisThread != process ){
							break;
						}
					}
					// Any first byte other than 0x0d aborts the update and closes the port.
					if( com.getBufferReceivedData()[0] != 0x0d ){
						// Error we dont see 0x0d here
						Runnable r3 = new Runnable(){
							public void run(){
								labelStatus.setText( "RalbeZo3 respond error!" );
								labelStatus.pack();
								labelStatus.redraw();
							}
						};
						Display.getDefault().asyncExec( r3 );
						com.closeSerialPort();
						return;
					}
									
					// ///////////////////////////////////////////////////////////////////////////
					// Groesse der Daten an den Bootloader senden
					byte[] size = new byte[ 5 ];
					size[ 0 ] = 'L';
					// Big-endian 32-bit length after 'L', e.g. 70000 bytes (0x00011170) give 0x00,
					// 0x01, 0x11, 0x70.
					size[ 1 ] = (byte) ( ( firmware.length & 0xFF000000) >> 24 );
					size[ 2 ] = (byte) ( ( firmware.length & 0x00FF0000 ) >> 16 );
					size[ 3 ] = (byte) ( ( firmware.length & 0x0000FF00 ) >> 8 );
					size[ 4 ] = (byte) ( firmware.length & 0x000000FF );
					
					// Jetzt senden wir die Groesse der Datei
					com.sendSerialPortStream( size );
					
					// Rebuilds the length from the sent bytes for the log; signed_to_unsigned
					// keeps a byte such as 0x80 from becoming -128 and filling the high bits.
					int length = signed_to_unsigned( size[ 1 ] ) << 24;
					length |= signed_to_unsigned( size[ 2 ] ) << 16;
					length |= signed_to_unsigned( size[ 3 ] ) << 8;
					length |= signed_to_unsigned( size[ 4 ] );
							
					System.out.println( "Main - Send size of firmware: " + length );
					
					// ///////////////////////////////////////////////////////////////////////////
					// Bootloader muss das empfangene mit 0d bestaetigen
					Runnable r5 = new Runnable(){
						public void run(){
							labelStatus.setText( "Updating: 0 %" );
							labelStatus.pack();
							labelStatus.redraw();
							
							// The bar's range is the image length, so its selection can be set to
							// a byte index directly.
							progress.setMaximum( firmware.length );
						}
					};
					Display.getDefault().asyncExec( r5 );
					
					byte confirmed;
					// Waits without a timeout for 0x0d acknowledging the length; other bytes are
					// logged and skipped.
					while( thisThread == process ){	
						if(com.datenVerfuegbar()){
							confirmed = com.getBufferReceivedData()[0];
							System.out.println( "Main - confirmed: " + (char)confirmed );
							if (confirmed == 0x0d){		// die Groesse haelt der Bootloader
								System.out.println( "Main - length confirmed" );
								break;
							}
						}
					}
					
					// ////////////////////////////////////////////////////////////////////////
					// Daten senden
					k = 0;
					
					if(status && thisThread == process){
						for(count = 0; count < firmware.length; count++){
							
							final int rcount = count;
							Runnable r21 = new Runnable(){
								public void run(){
									int last = progress.getSelection();
									
									// One runnable is queued per byte, but each changes the
									// widgets only when the count is at least 2 % past the bar,
									// e.g. with 1000 bytes a step of 20 bytes or more.
									if( ((rcount - last) * 100 / firmware.length) > 1 ){
										labelStatus.setText( "Updating: " + (rcount * 100 / firmware.length) + " %" );
										labelStatus.pack();
										progress.setSelection( rcount );
										progress.redraw();
										labelStatus.redraw();
									};
								}
							};
							Display.getDefault().asyncExec( r21 );
	
							page_buffer[k++] = firmware[count];
							
							// Page gefuellt oder letzte, kuerzere Page?
							// => Bootloader uebertragen
							if(k == PAGE_SIZE || count == firmware.length - 1){
								// Page frame: 'B', the 16-bit length high then low, 'F', then
								// exactly k data bytes; a full page gives 0x02 0x00, and a last
								// page of 276 bytes gives 0x01 0x14.
								com.sendSerialPortByte((byte)'B');						// Befehl Daten zu senden
								com.sendSerialPortByte((byte)((k & 0xFF00) >> 8));	// Hoeherwertiges Byte ber. d. Laenge der Pagedaten
								com.sendSerialPortByte((byte)( k & 0x00FF)); 			// Niedriges Byte ber. d. Laenge d. PageDaten
								com.sendSerialPortByte((byte)'F');						// FLASH
								com.sendSerialPortStream(Arrays.copyOf(page_buffer, k));		// Sende Page Daten
								// Reset before waiting so that the next byte starts a new page.
								k=0;
								
								timeout=0;
								byte checkbyte = 0x00;
								// The same 0x0d wait with a roughly one-second idle limit;
								// checkbyte stays other than 0x0d on timeout or when this worker
								// is replaced, and both cases abort below.
								while(thisThread == process){
									if(com.datenVerfuegbar()){
										timeout=0;
										
										checkbyte = com.getBufferReceivedData()[0];
										if (checkbyte == 0x0d){
											break;
										}
									}
									try { sleep( 1 );
									} catch (InterruptedException e) { e.printStackTrace(); }
									if(++timeout > 1000){
										break;
									}
								}
								
								if(checkbyte != 0x0d){
									// Error we dont see 0x0d here
									Runnable r3 = new Runnable(){
										public void run(){
											labelStatus.setText( "RalbeZo3 respond error!" );
											labelStatus.pack();
											labelStatus.redraw();
										}
									};
									Display.getDefault().asyncExec( r3 );
									com.closeSerialPort();
									return;
								}
								
								// Short pause after each acknowledged page before the next frame.
								try { sleep( 10 );
								} catch (InterruptedException e) { e.printStackTrace(); }
								
							} //if(pagebuffer full)
						}	// for( transfer firmware )
					} // if(bootloader found)
					
					// ////////////////////////////////////////////////////////////////////////
					// Jetzt Ende senden!
					com.sendSerialPortByte((byte)'E');							// Bootloader mit Ende verlassen!
					// As in the address step, waits without sleeping for the reply to 'E'; only
					// 0x0d marks success, and any other reply leaves the status text as it is.
					while( !com.datenVerfuegbar() ){
						if( thisThread != process ){
							break;
						}
					}
					if( com.getBufferReceivedData()[0] == 0x0d ){
						
						Runnable r4 = new Runnable(){
							public void run(){
								labelStatus.setText( "Update done!" );
								labelStatus.pack();
								labelStatus.redraw();
								
								progress.setSelection( firmware.length );
								progress.redraw();
								labelStatus.redraw();
							}
						};
						Display.getDefault().asyncExec( r4 );
						
					}
				}
				
				// Closes the port on every path that reaches the end, whether the update succeeded
				// or not.
				com.closeSerialPort();
			}
		};
		process.start();
	}

	
	/**
	 * Prints the stack trace, then shows it in a yes/no dialog; answer 0 (Ja) opens a save dialog
	 * and writes the full trace to the chosen file. If the save dialog is cancelled it returns
	 * null, and nothing is written.
	 */
	public static void eventLoopException(Throwable exception) {
		Shell shell;
		
		// Display.getCurrent is null off a UI thread, so this relies on being called from the
		// thread that runs the display, as main's catch is.
		shell = new Shell(Display.getCurrent(), SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.CLOSE | SWT.TITLE | SWT.SYSTEM_MODAL);
		exception.printStackTrace();
		try {
			QuestionDialog messageDialog = new QuestionDialog(
					shell,
					Arrays.toString( exception.getStackTrace() )
							+ "\r\n"
							+ "Ein unbehandelter Ausnahmefehler ist aufgetreten."
							+ "M\u00f6chten Sie den Fehlerbericht speichern?",
					SWT.ICON_ERROR);
			int answer = messageDialog.show();

			// Ja
			if (answer == 0) {
				FileDialog fileDialog = new FileDialog(new Shell(Display.getCurrent()), SWT.SAVE);
				String fileName = "filoConfigLog.log";
				fileDialog.setFileName(fileName);
				String logName = fileDialog.open();
				// Dialog abgebrochen
				if (logName != null) {
					File logFile = new File(logName);
					logFile.createNewFile();

					PrintStream ps = new PrintStream(logFile);
					exception.printStackTrace(ps);
					ps.close();
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}
	
	/**
	 * Masks a byte to 0..255, e.g. (byte)0xF0 gives 240 instead of -16.
	 */
	private int signed_to_unsigned(byte wert){
		return wert & 0x000000ff;
	}
	
	
	/**
	 * Copies the bundled rxtxSerial.dll into the JRE bin directory when it is absent, so the
	 * serial library can load. The version always contains "32", so the /dll32 resource is chosen.
	 * Write errors are only printed.
	 */
	private void checkRXTXdll(){
		try{
			// Looks in the bin folder under java.home; an existing file is left as it is.
			File file = new File( System.getProperty("java.home") + "/bin/rxtxSerial.dll" );
			if( !file.exists() ){
	
				InputStream fstream = null;
				
				if( Version.VERSION.contains( "32" ) ){
					fstream = FirmwareParser.class.getResourceAsStream( "/dll32/rxtxSerial.dll" );
				} else {
					fstream = FirmwareParser.class.getResourceAsStream( "/dll64/rxtxSerial.dll" );
				}
			    try {
			    	File outFile = new File( System.getProperty("java.home") + "/bin/rxtxSerial.dll" );
		    		
		    		// Copies in 1 KB chunks; try-with-resources closes both streams even when a
		    		// write fails.
		    		try( InputStream in = fstream; FileOutputStream out = new FileOutputStream( outFile ) ){
		    			int read=0;
		    			byte[] bytes = new byte[1024];

		    			while( (read=in.read(bytes)) != -1){
		    				out.write(bytes, 0, read);
		    			}
		    		}

			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
			}else{
				System.out.println( "rxtxserial.dll exists" );
			}
		}
		catch( StringIndexOutOfBoundsException e ){
			
		}
	}
	
}
