/*
 * Builds a horizontal compound input from an autocomplete text field, an optional add button and a
 * drop-down arrow button. Every constructor calls createChildControls, which reads showAdd, so the
 * flag must be set before that call. Suggestions live in one ArrayAdapter held in source.
 * setSuggestionSource replaces that adapter, the add button appends the typed value to it, and
 * getSourceString joins its current items with semicolons. getText and setText read and write the
 * text field directly.
 */
package selririo.android.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import selririo.android.R;

import java.util.ArrayList;
import java.util.List;

public class ComboBox extends LinearLayout
{
	private AutoCompleteTextView _text;
	private ImageButton _button;
	private ImageButton _addbutton;
	private boolean showAdd = false;

	ArrayAdapter<String> source;

	public ComboBox(Context context)
	{
		super(context);

		createChildControls(context);
	}
	
	public ComboBox(Context context, boolean showAddButton){
		super(context);
		
		// The field initializer has already run by this point, so this value survives and
		// createChildControls sees it; the other constructors leave it false and never build the
		// add button.
		showAdd=showAddButton;
		createChildControls(context);
	}
	
	public ComboBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		createChildControls(context);

	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		_text.setOnItemClickListener(listener);
	}

	private void createChildControls(Context context)
	{
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		_text = new AutoCompleteTextView(context);
		_text.setSingleLine();
		_text.setDropDownHeight(LayoutParams.WRAP_CONTENT);
		_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

		// Weight 1 lets the text field take the row's remaining width while both buttons keep
		// their wrap-content size.
		addView(_text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1));
		
		if(showAdd){
			_addbutton = new ImageButton(context);
			 
			_addbutton.setImageResource(R.drawable.plus);
			
			_addbutton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
						String val = _text.getText().toString().trim();
						 try
				            {
				        		// Trimmed values of one character or fewer are ignored, e.g. " a "
				        		// trims to "a" and is not added.
				        		if (val.length() > 1)
				                {
				                	if (source == null)
				                	{
				                		// Create an empty list if none exists yet.
				                		setSuggestionSource(new ArrayList<String>());
				                	}
				                	else
				                	{
				                		// Removing first keeps the list free of duplicates: an
				                		// existing entry moves to the end instead of appearing
				                		// twice.
				                		source.remove(val);
				                	}
				                	source.add(val);
				                	source.notifyDataSetChanged();
				                	
				                	// The field is cleared only after the value has been added.
				                	_text.setText("");
				                }
				            }
				            catch (Exception ex)
				            {
				                Log.e("EVS", ex.getLocalizedMessage(), ex);
				            }
				}
			});
	
			addView(_addbutton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
		}
		_button = new ImageButton(context);
		 
		_button.setImageResource(android.R.drawable.arrow_down_float);
		
		_button.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens the suggestion list on demand instead of waiting for typed text to match.
				_text.showDropDown();
			}
		});
		

		addView(_button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}

	public void setSuggestionSource(List<String> values)
	{
		// Each call builds a fresh adapter over the given list, so values added to the previous
		// adapter by the add button are not carried over.
		source = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_dropdown_item_1line, values);
		source.notifyDataSetChanged();
		_text.setAdapter(source);
	}
	
	/**
	 * Gets all values from ADD autocomplete list as string separated with ;
	 * 
	 */
	public String getSourceString(){
		if (source != null )
		{
			int items = source.getCount();
			
			String itemStr = "";

			for (int i = 0;i < items; i++)
			{
				itemStr +=source.getItem(i) + ";";
			}
			// Drops the trailing separator, e.g. items "a" and "b" build "a;b;" and return "a;b".
			if (itemStr.length() > 1)
				itemStr = itemStr.substring(0, itemStr.length() - 1);
			
			return itemStr;
		}
		// Returns an empty string when no adapter has been set yet.
		return "";
	}

	public String getText()
	{
		return _text.getText().toString();
	}

	public void setText(String text)
	{
		_text.setText(text);
	}
}
