/*
 * Yes/no dialog that builds its widgets directly on the passed shell and blocks in show until that
 * shell is disposed. The Ja button yields 0 and Nein yields 1; both close the shell, which ends
 * the loop in show. answer starts at 0, so closing the window any other way returns the Ja value.
 */
package de.ralbezo.tools.updater;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class QuestionDialog extends Dialog{
	
	Shell shell;
	int messageType;
	String message;
	private int answer=0;
	
	Button yes;
	Button no;
	
	Label text;
	Label sign;
	
	public QuestionDialog( Shell parent, String message, int type){
		super( parent );
		
		// The parent shell itself becomes the dialog window and is moved and resized;
		// eventLoopException passes a freshly created shell for this.
		shell = parent;
		shell.setLocation(200, 200);
		shell.setSize(400, 180);
		
		this.message = message;
		this.messageType = type;
		
		text = new Label( shell, SWT.NONE );
		text.setLocation( 20, 40 );
		text.setText( message );
		text.pack();
		
		sign = new Label( shell, SWT.NULL );
		sign.setLocation( 320, 40 );
		// type is an SWT icon constant such as SWT.ICON_ERROR, shown as the matching system image.
		sign.setImage( Display.getDefault().getSystemImage( type ) );
		sign.pack();
		
		yes = new Button( shell, SWT.PUSH );
		yes.setBounds( 150, 100, 80, 25 );
		yes.setText( "Ja" );
		yes.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				answer=0;
				shell.close();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				answer=0;
				shell.close();
			}
			});
		
		no = new Button( shell, SWT.PUSH );
		no.setBounds( 250, 100, 80, 25 );
		no.setText( "Nein" );
		no.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				answer=1;
				shell.close();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				answer=1;
				shell.close();
			}
			});
	}

	
	public int show(){
		shell.open();
		
		while ( !shell.isDisposed() ) {
			if (!shell.getDisplay().readAndDispatch() )
				shell.getDisplay().sleep();
		}
		
		// Read after the loop ends, so it holds whichever button closed the shell last.
		return answer;
	}
}
