/*
 * Checks that SigPDV's calculator dialog recomputes its result view on each text change, accepts a
 * comma as the decimal separator, and keeps the last good result when the input does not parse.
 */
package br.com.selvotor.ss.sig;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	@Test
	public void calculatorShowsResultAndKeepsItOnBadInput() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SigPDV.showCalculator(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText input = (EditText) dialog.findViewById(R.id.editText1);
		TextView result = (TextView) dialog.findViewById(R.id.textView1);

		input.setText("2+3*4");
		// Multiplication binds first: 3*4=12, then 2+12=14, shown without a decimal part.
		assertEquals("=14", result.getText().toString());
		input.setText("1,5*2");
		assertEquals("=3", result.getText().toString());
		// A trailing operator cannot be evaluated, so the earlier "=3" stays on screen.
		input.setText("1,5*");
		assertEquals("=3", result.getText().toString());
	}
}
