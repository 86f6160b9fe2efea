package ru.talriria.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/** Shows a note that the app works in the background, until its Hide button closes it */
public class OnlyOnceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.only_once);
	}

	/** The Hide button's onClick */
	public void onHide(View view) {
		finish();
	}
}
