/*
 * Row view holding an EditText. bind loads the text, hint and focus, swaps the TextWatcher, and
 * installs an input filter followed by a 20-character LengthFilter. The custom filter weighs
 * characters by UTF-8 size, drops the characters it disallows, cuts insertions that would pass 20
 * bytes, and vibrates when it changes input.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.MainActivity;

public class RowEdit extends RowLayout {
	/**
	 * The watcher attached by the last bind, kept so the next bind on a reused row can detach it
	 * before the old config hears new text.
	 */
	private TextWatcher watcher;
	private EditText editText;

	public RowEdit(Context context) {
		super(context);
	}
	
	@Override
	protected int getLayoutId() { return R.layout.row_edit; }

	public <TextType, HintType> void bind(TextType textValue, HintType hintValue, TextWatcher watcher, boolean requestFocus) {
		// Integer 0 clears the label: edit rows show only the field.
		super.setLabel(0);
		
		if (this.watcher != null)
			editText.removeTextChangedListener(this.watcher);
		this.watcher = watcher;
		
		// Runs before the new watcher is added, so loading the initial text does not reach it.
		setTextValue(editText, textValue);
		setHintValue(editText, hintValue);
		// Places the cursor after the loaded text.
		editText.setSelection(editText.length());
		editText.addTextChangedListener(watcher);
		if (requestFocus)
			editText.requestFocus();
		
		// Limits the text to 20 UTF-8 bytes and drops surrogates and XML special characters
		InputFilter emojiInputFilter = new InputFilter() {
			// number of UTF-8 bytes needed for the character
			private int charWeight(char c) {
				return c > 0xFFFF ? 4 : c > 0x07FF ? 3 : c > 0x007F ? 2 : 1;
			}
			
			private boolean isAllowedChar(char c) {
				return !Character.isHighSurrogate(c) && !Character.isLowSurrogate(c) && "<>&'\"".indexOf(c) == -1;
			}

			@Override
			public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
				// Needs MainActivity's instance to be set whenever the user types, since the
				// filter runs on each edit.
				Vibrator vibrator = (Vibrator) MainActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
				Log.d(RowEdit.class.getSimpleName(), "*bw* inputCharFilter: src = " + src + ", start = " + start + ", end = " + end + ", dest = " + dest + ", dstart = " + dstart + ", dend = " + dend);
				int added = String.format("%s", src).length();
				String destS = String.format("%s", dest);
				int destLength = destS.length();

				// An edit that inserts fewer chars than it replaces, such as a deletion, is
				// accepted unchanged.
				if (end - start < dend - dstart)
					return null;
				
				// Weight of the existing text, less any range being replaced. For example,
				// "ab" plus a 2-byte char gives 4.
				int overallWeight = 0;
				for (int i = 0; i < destLength; i++)
					if (i < dstart || i >= dend)
						overallWeight += charWeight(destS.charAt(i));

				boolean cleanSources = true;
				for (int i = start; i < end; i++) {
					char c = src.charAt(i);
					// Each allowed char is weighed against the 20 limit. The insertion is cut
					// before the first char that would exceed it.
					if (isAllowedChar(c) && (overallWeight += charWeight(c)) > 20) {
						vibrator.vibrate(100);
						// Cutting end also ends this loop. Example: with 18 one-byte chars
						// present, inserting two 2-byte chars reaches 20 then 22, so only the
						// first is kept.
						end = i;
						cleanSources = false;
					}
				}

				StringBuilder sb = new StringBuilder(end - start);
				// Second pass over the kept range drops disallowed chars and marks the source as
				// changed when any are removed.
				for (int i = start; i < end; i++) {
					char c = src.charAt(i);
					if (isAllowedChar(c))
						sb.append(c);
					else
						cleanSources = false;
				}
				
				// Returning null tells the EditText to use the source as typed; otherwise the
				// rebuilt text replaces it.
				if (!cleanSources) {
					vibrator.vibrate(10);
					if (src instanceof Spanned) {
						SpannableString sp = new SpannableString(sb);
						// Carries styling spans from the source onto the filtered text so spanned
						// input keeps them.
						TextUtils.copySpansFrom((Spanned)src, start, start + sb.length(), null, sp, 0);
						return sp; 
					}
					else 
						return sb;
				} else {
					return null;
				}
			}
		};
		// The filters run in array order, so LengthFilter sees the output of the byte filter and
		// caps it at 20 chars.
		editText.setFilters(new InputFilter[] { emojiInputFilter, new InputFilter.LengthFilter(20) });
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		editText = (EditText) this.findViewById(R.id.edit);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Disabling the row also stops editing in the field.
		editText.setEnabled(enabled);
	}

	@Override
	public String toString() {
		// Adds the current text to the row's debug description.
		return String.format("%s, text='%s'", super.toString(), editText.getText());
	}
}
