/*
 * A form screen with name, power and start fields for defining a new consumer. The add and back
 * buttons are handled by NewAddListener and NewBackListener, each constructed with this activity.
 */
package buba.electric.mobileelectrician.generator;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import buba.electric.mobileelectrician.R;

public class NewConsumers extends Activity implements TextWatcher{

	private Button addButton, backButton;
	EditText nameEdit, powerEdit, startEdit;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ad_new_gendata);
		
		nameEdit = (EditText)findViewById(R.id.new_gen_name);
		// The activity registers itself as a watcher on all three fields, but the three callbacks
		// below have empty bodies, so edits trigger nothing here.
		nameEdit.addTextChangedListener(this);
		
		powerEdit = (EditText)findViewById(R.id.new_gen_power);
		powerEdit.addTextChangedListener(this);
		
		startEdit = (EditText)findViewById(R.id.new_gen_start);
		startEdit.addTextChangedListener(this);
		
		backButton = (Button) findViewById( R.id.button_back );
		backButton.setOnClickListener( new NewBackListener(this) );
		
		addButton = (Button) findViewById( R.id.button_add_ok );
		addButton.setOnClickListener( new NewAddListener(this) );
	}

	public void afterTextChanged(Editable s) {}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
}
