/*
 * Language picker: the combo lists four languages, and OK maps the selected index to a Language
 * value while Cancel sets Cancelled. show runs its own event loop on the passed shell until a
 * button closes it, then returns the stored answer. Main passes the result to FirmwareParser and
 * to update, which stops on Cancelled.
 */
package de.ralbezo.tools.updater;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SelectLanguageDialog extends Dialog{
	
	Shell shell;
	int messageType;
	String message;
	/**
	 * Cancelled also when the window is closed other than through OK or Cancel.
	 */
	Language answer = Language.Cancelled;
	
	Button OK;
	Button Cancel;
	
	Label text;
	Combo comboLanguage;
	
	public SelectLanguageDialog( Shell parent, int type){
		super( parent );
		
		// As in QuestionDialog, the given shell is the dialog window itself.
		shell = parent;
		shell.setLocation(200, 200);
		shell.setSize(350, 180);
		shell.setText( "RalbeZo3 Firmware Updater" );
		
		text = new Label( shell, SWT.NONE );
		text.setLocation( 20, 20 );
		text.setText( "Please select the language for your RalbeZo3 firmware." );
		text.pack(); 
		
		OK = new Button(shell, SWT.PUSH);
		OK.setBounds( 20, 100, 80, 25 );
		OK.setText( "OK" );
		OK.addSelectionListener( new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				// Index order must match the items array below: 0 Deutsch, 1 Nederlands, 2
				// Englisch mapped to English, 3 Czech. An index of -1, which getSelectionIndex
				// returns when no item is selected, such as after typing into the editable combo,
				// falls to Cancelled.
				switch( comboLanguage.getSelectionIndex() ){
					case 0: answer = Language.Deutsch; break;
					case 1: answer = Language.Nederlands; break;
					case 2: answer = Language.English; break;
					case 3: answer = Language.Czech; break;
					default: answer = Language.Cancelled; break;
				}
				shell.close();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				// Same mapping as widgetSelected, so pressing Enter on the button gives the same
				// result as clicking it.
				switch( comboLanguage.getSelectionIndex() ){
					case 0: answer = Language.Deutsch; break;
					case 1: answer = Language.Nederlands; break;
					case 2: answer = Language.English; break;
					case 3: answer = Language.Czech; break;
					default: answer = Language.Cancelled; break;
				}
				shell.close();
			}
		});
		
		Cancel = new Button( shell, SWT.PUSH );
		Cancel.setBounds( 120, 100, 80, 25 );
		Cancel.setText( "Cancel" );
		Cancel.addSelectionListener( new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				answer = Language.Cancelled;
				shell.close();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				answer = Language.Cancelled;
				shell.close();
			}
		});
		
		// Created after the buttons; their listeners read it only when clicked, by which time it
		// exists. SWT.BORDER without READ_ONLY leaves the text editable.
		comboLanguage = new Combo( shell, SWT.BORDER );
		comboLanguage.setBounds( 20, 60, 200, 25 );
		
		String [] items = new String[4];
		items[ 0 ] = "Deutsch";
		items[ 1 ] = "Nederlands";
		items[ 2 ] = "Englisch";
		items[ 3 ] = "Czech";
		
		comboLanguage.setItems( items );
		// Preselects Deutsch, so OK yields a language even if the user changes nothing.
		comboLanguage.select( 0 );
	}

	
	public Language show(){
		shell.open();
		
		// Blocks the caller while still dispatching events, so the main window keeps painting.
		while ( !shell.isDisposed() ) {
			if (!shell.getDisplay().readAndDispatch() ){
				shell.getDisplay().sleep();
			}
		}
		
		return answer;
	}
}
