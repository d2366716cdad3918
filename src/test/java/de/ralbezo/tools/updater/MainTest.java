/*
 * Runs Main's window once for the whole class, on a daemon thread, and drives it from the test
 * thread by posting Selection events to buttons and reading widgets through syncExec. Tests that
 * need a device start a socat pty pair and the bootloader in stubs/ as processes, then point
 * gnu.io.rxtx.SerialPorts at the free end of the pair. They run an update and compare the OUT file
 * written by the bootloader with FirmwareParser's image. The window, its status label and
 * main.process carry over from test to test, and @After ends the processes.
 */
package de.ralbezo.tools.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives Main's window as a user would, on one display for the whole class, against socat and the
 * bootloader stand-in in stubs/ started as processes.
 */
public class MainTest {

	static Main main;
	static Display display;

	Process socat;
	Process device;

	@BeforeClass
	public static void openWindow() throws Exception {
		// checkRXTXdll() copies the DLL into java.home/bin
		File home = Files.createTempDirectory( "jre" ).toFile();
		new File( home, "bin" ).mkdir();
		System.setProperty( "java.home", home.getPath() );

		main = new Main();
		// go() runs on its own thread, which becomes the display thread; making it a daemon lets
		// the JVM exit while the window is still open.
		Thread ui = new Thread( () -> main.go() );
		ui.setDaemon( true );
		ui.start();
		// This is polled off the UI thread, because findDisplay stays null until the thread has
		// created its display.
		display = waitFor( () -> Display.findDisplay( ui ), false );
		waitFor( () -> main.buttonUpdate != null && main.shell.isVisible() ? main.shell : null, true );
	}

	@After
	public void stopDevice(){
		for( Process process : new Process[]{ device, socat } ){
			if( process != null ){
				process.destroy();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// Update

	@Test
	public void updateWhileTheApplicationRunsFlashesTheChosenLanguage() throws Exception {
		File out = startDevice( null );
		update( "Englisch", "OK" );

		assertTrue( device.waitFor( 60, TimeUnit.SECONDS ) );
		waitForStatus( "Update done!" );
		assertArrayEquals( new FirmwareParser().getFirmware( Language.English ), Files.readAllBytes( out.toPath() ) );
		// The progress bar ends at 0x320, which is the length of the image.
		assertEquals( 0x320, (int)onUi( () -> main.progress.getSelection() ) );
	}

	@Test
	public void updateWhileTheBootloaderRuns() throws Exception {
		// In "running" mode the bootloader answers 'S' with its identifier and ignores 0xE0.
		File out = startDevice( "running" );
		update( "Czech", "OK" );

		assertTrue( device.waitFor( 60, TimeUnit.SECONDS ) );
		waitForStatus( "Update done!" );
		assertArrayEquals( new FirmwareParser().getFirmware( Language.Czech ), Files.readAllBytes( out.toPath() ) );
	}

	@Test
	public void cancelOpensNoPort() throws Exception {
		startDevice( null );
		String status = onUi( () -> main.labelStatus.getText() );
		// The current worker is kept so the test can check that Cancel starts no new one.
		Thread worker = main.process;
		update( "Deutsch", "Cancel" );
		// closing the dialog's window counts as Cancel
		click( main.buttonUpdate );
		Button cancel = button( "Cancel" );
		onUi( () -> { cancel.getShell().close(); return null; } );

		// The pause gives a worker, if one were started by mistake, time to change the status or
		// main.process.
		Thread.sleep( 500 );
		assertTrue( display.getThread().isAlive() );
		assertSame( worker, main.process );
		assertEquals( status, onUi( () -> main.labelStatus.getText() ) );
	}

	@Test
	public void updateWithoutSerialPortFails() throws Exception {
		// This path lies in a new empty folder, so no port by that name exists and opening it
		// fails.
		System.setProperty( "gnu.io.rxtx.SerialPorts", Files.createTempDirectory( "none" ) + "/ttyUpdater" );
		update( "Deutsch", "OK" );

		waitForStatus( "Failed to open serial port!" );
	}

	@Test
	public void silentDeviceIsNotFound() throws Exception {
		startDevice( "silent" );
		update( "Nederlands", "OK" );

		waitForStatus( "RalbeZo3 Bootloader could not been found!" );
	}

	@Test
	public void updateAgainWhileOneRunsLeavesThePortFree() throws Exception {
		// In "silent" mode the bootloader reads every byte and never answers, so each worker stops
		// at "Start bootloader!".
		startDevice( "silent" );
		update( "Nederlands", "OK" );
		waitForStatus( "Start bootloader!" );
		Thread first = main.process;
		update( "Nederlands", "OK" );
		first.join();
		main.process.join();
		// This empty syncExec makes the UI thread first run the work the joined workers queued
		// earlier.
		onUi( () -> null );

		// the first worker has closed its port, so a third one can open it
		update( "Nederlands", "OK" );
		waitForStatus( "Start bootloader!" );
		Thread third = main.process;
		main.process = null;
		third.join();
	}

	@Test
	public void updateCancelledWhileOneRunsLeavesItsImage() throws Exception {
		// In "slow" mode each page takes 700 ms, which leaves time to open the dialog again and
		// cancel it while the first update is still flashing.
		File out = startDevice( "slow" );
		update( "Deutsch", "OK" );
		// out only serves as a non-null result that ends the wait.
		waitFor( () -> main.labelStatus.getText().startsWith( "Updating" ) ? out : null, true );
		update( "Deutsch", "Cancel" );

		assertTrue( device.waitFor( 60, TimeUnit.SECONDS ) );
		assertArrayEquals( new FirmwareParser().getFirmware( Language.Deutsch ), Files.readAllBytes( out.toPath() ) );
	}

	// ///////////////////////////////////////////////////////////////////
	// Error report

	@Test
	public void questionDialogAnswersJaWithZeroAndNeinWithOne() throws Exception {
		assertEquals( 0, (int)onUi( () -> answer( "Ja" ) ) );
		assertEquals( 1, (int)onUi( () -> answer( "Nein" ) ) );
	}

	@Test
	public void eventLoopExceptionReturnsOnNein() throws Exception {
		AtomicBoolean returned = new AtomicBoolean();
		// eventLoopException runs on the UI thread, where its dialog blocks until it is answered;
		// the test thread then presses Nein.
		display.asyncExec( () -> {
			Main.eventLoopException( new IllegalStateException( "test" ) );
			returned.set( true );
		} );
		click( button( "Nein" ) );

		waitFor( () -> returned.get() ? returned : null, false );
	}

	// ///////////////////////////////////////////////////////////////////

	static int answer( String button ){
		QuestionDialog dialog = new QuestionDialog( new Shell( display ), "Frage?", SWT.ICON_QUESTION );
		// Because answer already runs on the UI thread, this queued click runs only after show()
		// has started reading events.
		click( button.equals( "Ja" ) ? dialog.yes : dialog.no );
		return dialog.show();
	}

	/**
	 * socat's pty pair in a new folder, the stand-in on one end (mode null: the application runs),
	 * and the updater pointed at the other. Returns the stand-in's OUT file.
	 */
	File startDevice( String mode ) throws Exception {
		File dir = Files.createTempDirectory( "device" ).toFile();
		File updater = new File( dir, "ttyUpdater" );
		File tty = new File( dir, "ttyDevice" );
		// socat links the two ptys under fixed names in a new folder, in raw mode with no echo.
		socat = new ProcessBuilder( "socat", "pty,raw,echo=0,link=" + updater, "pty,raw,echo=0,link=" + tty ).inheritIO().start();
		waitFor( () -> updater.exists() && tty.exists() ? tty : null, false );

		File out = new File( dir, "out.bin" );
		// This starts the same java executable as this JVM, which runs the bootloader source file
		// directly.
		ProcessBuilder stub = new ProcessBuilder( ProcessHandle.current().info().command().get(),
				"stubs/RalbeZo3Bootloader.java", tty.getPath(), out.getPath() );
		if( mode != null ){
			stub.command().add( mode );
		}
		// With stderr merged into stdout, readLine below also returns if the bootloader fails
		// before printing its first line.
		device = stub.redirectErrorStream( true ).start();
		// its first line says that it reads the port
		new BufferedReader( new InputStreamReader( device.getInputStream() ) ).readLine();
		// The property is set only once the bootloader holds its end, so the updater opens the
		// other end.
		System.setProperty( "gnu.io.rxtx.SerialPorts", updater.getPath() );
		return out;
	}

	/**
	 * Presses Update Firmware, picks the item in the language dialog and presses its button.
	 */
	static void update( String item, String buttonText ) throws Exception {
		click( main.buttonUpdate );
		Button button = button( buttonText );
		onUi( () -> {
			for( Control control : button.getShell().getChildren() ){
				if( control instanceof Combo ){
					( (Combo)control ).select( ( (Combo)control ).indexOf( item ) );
				}
			}
			return null;
		} );
		click( button );
	}

	static void waitForStatus( String status ) throws Exception {
		waitFor( () -> status.equals( main.labelStatus.getText() ) ? status : null, true );
	}

	/**
	 * The button with this text in an open shell, once there is one.
	 */
	static Button button( String text ) throws Exception {
		return waitFor( () -> {
			for( Shell shell : display.getShells() ){
				for( Control control : shell.getChildren() ){
					// Only direct children of visible shells are searched, so a closed dialog's
					// button is not returned.
					if( shell.isVisible() && control instanceof Button && text.equals( ( (Button)control ).getText() ) ){
						return (Button)control;
					}
				}
			}
			return null;
		}, true );
	}

	static void click( Button button ){
		// asyncExec keeps the test thread free while the listener blocks in a modal dialog;
		// syncExec would wait until that dialog closed.
		display.asyncExec( () -> button.notifyListeners( SWT.Selection, new Event() ) );
	}

	static <T> T onUi( Callable<T> call ) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// An exception is caught on the UI thread and rethrown on the caller, so it fails the test
		// and not the event loop.
		display.syncExec( () -> {
			try{
				result.set( call.call() );
			} catch( Exception e ){
				error.set( e );
			}
		} );
		if( error.get() != null ){
			throw error.get();
		}
		return result.get();
	}

	/**
	 * Polls until call gives something other than null, for at most 30 s; on the UI thread if asked.
	 */
	static <T> T waitFor( Callable<T> call, boolean ui ) throws Exception {
		// 300 polls of 100 ms each give the 30 s limit.
		for( int i = 0; i < 300; i++ ){
			T result = ui ? onUi( call ) : call.call();
			if( result != null ){
				return result;
			}
			Thread.sleep( 100 );
		}
		throw new AssertionError( "timed out" );
	}
}
