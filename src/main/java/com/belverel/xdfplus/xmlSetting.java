/*
 * An Android settings screen for text display: it loads font face, a font-unity switch, font size,
 * font colour, background colour, line spacing and alignment from the "xmlSetting" preferences
 * into one xmlSettingData object. It shows their effect on a preview TextView. Tapping a setting
 * row hides the scroll view and reset button and shows one popup ListView; picking an item writes
 * the data object, updates the preview and restores the scroll view. m_bShowTopMenu records
 * whether a popup is open, so Back closes the popup before it can leave the screen. Leaving by
 * Back, or by a nonzero choice from the xmlSettingMenu activity, commits every value and returns
 * m_bRecal under "changesetting"; choice 0 finishes with RESULT_CANCELED without saving.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belverel.util.xmlBasicData.xmlSettingData;
import com.belverel.util.xmlBasicData.xmlSettingTag;

import java.util.ArrayList;

/**
 * Both seek bars report to this activity, and onProgressChanged tells them apart by view id.
 */
public class xmlSetting extends Activity implements SeekBar.OnSeekBarChangeListener{
	/**
	 * The private "xmlSetting" preferences file, read once in onCreate and written only when the
	 * screen is left with a save.
	 */
	SharedPreferences m_prefSetting;
	/**
	 * Working copy that every listener edits; changes reach the preferences only through the
	 * commits in onKeyUp or onActivityResult.
	 */
	xmlSettingData m_settingData;
	
	/**
	 * Request code for xmlSettingMenu; onActivityResult does not check it, so any RESULT_OK reply
	 * is treated as that menu's answer.
	 */
	static final int SETTING_MENU = 0;
	
	TextView 	m_preview;
	TextView 	m_fontface;
	Button 		m_unityOn;
	Button 		m_unityOff;
	SeekBar 	m_seekFontSize;
	TextView 	m_fontcolor;
	ImageView 	m_backcolor;
	TextView 	m_align;
	ScrollView 	m_viewSetting;
	Button 		m_btnInit;
	
	ListView	m_listFontface;
	ListView	m_listFontcolor;
	ListView	m_listBackcolor;
	ListView	m_listAlign;
	SeekBar 	m_seekLineBetween;
	
	// Popup list items
	ArrayList<String> m_arrFontfaceList;
	/**
	 * One list backs both the font-colour and the background-colour popups, so its order fixes the
	 * positions both listeners index.
	 */
	ArrayList<MyColorListItem> m_arrColorData;
	ArrayList<String> m_arrAlignList;
	
	/**
	 * Id of the row that received ACTION_DOWN; a release counts as a tap only when it arrives on a
	 * view with the same id.
	 */
	int 		m_nTouchStart;
	/**
	 * Set by font face picks, the unity buttons, both seek bars and reset, and cleared at the end
	 * of onCreate; colour and alignment picks leave it as it is.
	 */
	boolean		m_bRecal;
	/**
	 * True while one of the four popup lists is showing in place of the scroll view.
	 */
	boolean		m_bShowTopMenu;

	/**
	 * Shared by all five setting rows; it switches on the view id to decide which popup to open.
	 */
	private View.OnTouchListener mTouchEvent = new View.OnTouchListener() {
		@Override
        public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Remember where the gesture began so the release below can be matched against it.
				m_nTouchStart = v.getId();
			}
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				// A release on a different view than the press opens nothing.
				if(v.getId()==m_nTouchStart){
					switch(v.getId()){
					case R.id.cell_fontface:
						m_bShowTopMenu = true;
						m_viewSetting.setVisibility(View.INVISIBLE);
						m_listFontface.setVisibility(View.VISIBLE);
						m_btnInit.setVisibility(View.INVISIBLE);
						break;
					// The font size row opens no popup; its seek bar changes the size directly.
					case R.id.cell_fontsize:
						break;
					case R.id.cell_fontcolor:
						m_bShowTopMenu = true;
						m_viewSetting.setVisibility(View.INVISIBLE);
						m_listFontcolor.setVisibility(View.VISIBLE);
						m_btnInit.setVisibility(View.INVISIBLE);
						break;
					case R.id.cell_backcolor:
						m_bShowTopMenu = true;
						m_viewSetting.setVisibility(View.INVISIBLE);
						m_listBackcolor.setVisibility(View.VISIBLE);
						m_btnInit.setVisibility(View.INVISIBLE);
						break;
					case R.id.cell_align:
						m_bShowTopMenu = true;
						m_viewSetting.setVisibility(View.INVISIBLE);
						m_listAlign.setVisibility(View.VISIBLE);
						m_btnInit.setVisibility(View.INVISIBLE);
						break;
					}
				}
			}
			// Returning true consumes every event, so the row keeps receiving the gesture through
			// to ACTION_UP.
			return true;
        }
    };
    
    /**
     * Stores the picked list text as the font face and sets the preview typeface from the row
     * position.
     */
    AdapterView.OnItemClickListener mItemClickListenerFontface = new AdapterView.OnItemClickListener(){
		@Override
	    public void onItemClick(AdapterView parent, View view, int position, long id){
			m_viewSetting.setVisibility(View.VISIBLE);
			m_btnInit.setVisibility(View.VISIBLE);
			m_settingData.strFontFace = m_arrFontfaceList.get(position);
			m_fontface.setText(m_settingData.strFontFace);
			
			// Positions follow the order of m_arrFontfaceList in onCreate: 0 "Auto" gives DEFAULT,
			// 1 SANS_SERIF, 2 SERIF, 3 MONOSPACE; any other position keeps the current typeface.
			if(position==0)
			{
				m_preview.setTypeface(Typeface.DEFAULT);
			}
			else if(position==1)
			{
				m_preview.setTypeface(Typeface.SANS_SERIF);
			}
			else if(position==2)
			{
				m_preview.setTypeface(Typeface.SERIF);
			}
			else if(position==3)
			{
				m_preview.setTypeface(Typeface.MONOSPACE);
			}
			m_listFontface.setVisibility(View.INVISIBLE);
			// A new face counts as a change the caller must recalculate for.
			m_bRecal = true;
			m_bShowTopMenu = false;
		}		    
	};
	
	AdapterView.OnItemClickListener mItemClickListenerFontcolor = new AdapterView.OnItemClickListener(){
		@Override
	    public void onItemClick(AdapterView parent, View view, int position, long id){
			m_viewSetting.setVisibility(View.VISIBLE);
			m_btnInit.setVisibility(View.VISIBLE);
			// Position 0 of the font-colour list stands for "Auto" and is stored as that word; the
			// rows below it show the items shifted by one. The preview shows "Auto" as black.
			if(position == 0)
			{
				m_settingData.strFontColor = "Auto";
				m_fontcolor.setText(m_settingData.strFontColor);
				m_fontcolor.setTextColor(Color.BLACK);
				m_preview.setTextColor(Color.BLACK);
			}
			else
			{
				// Example: position 1 reads m_arrColorData index 0, "#000000", so black is stored
				// as its hex string rather than "Auto".
				m_settingData.strFontColor = m_arrColorData.get(position - 1).m_strValue;
				// For a real colour the label shows the text "As" drawn in that colour, instead of
				// the colour's name.
				m_fontcolor.setTextColor(Color.parseColor(m_settingData.strFontColor));
				m_fontcolor.setText("As");
				m_preview.setTextColor(Color.parseColor(m_settingData.strFontColor));
			}
			m_listFontcolor.setVisibility(View.INVISIBLE);
			m_bShowTopMenu = false;
		}		    
	};

	/**
	 * The background list was built with the false flag, so its positions index m_arrColorData
	 * directly with no offset; position 8 gives "#ffffff".
	 */
	AdapterView.OnItemClickListener mItemClickListenerBackcolor = new AdapterView.OnItemClickListener(){
		@Override
	    public void onItemClick(AdapterView parent, View view, int position, long id){
			m_viewSetting.setVisibility(View.VISIBLE);
			m_btnInit.setVisibility(View.VISIBLE);
			m_settingData.strBackColor = m_arrColorData.get(position).m_strValue;
			// The stored hex string is parsed for both the swatch beside the row and the preview
			// background.
			m_backcolor.setBackgroundColor(Color.parseColor(m_settingData.strBackColor));
			m_preview.setBackgroundColor(Color.parseColor(m_settingData.strBackColor));
			m_listBackcolor.setVisibility(View.INVISIBLE);
			m_bShowTopMenu = false;
		}		    
	};
	
	/**
	 * The chosen position is kept as nAlign, and the preview gravity follows the order of
	 * m_arrAlignList: 0 LEFT, 1 RIGHT, 2 CENTER_HORIZONTAL.
	 */
	AdapterView.OnItemClickListener mItemClickListenerAlign = new AdapterView.OnItemClickListener(){
		@Override
	    public void onItemClick(AdapterView parent, View view, int position, long id){
			m_align.setText(m_arrAlignList.get(position));
			m_viewSetting.setVisibility(View.VISIBLE);
			m_btnInit.setVisibility(View.VISIBLE);
			if(position==0)
			{
				m_preview.setGravity(Gravity.LEFT);
			}
			else if(position==1)
			{
				m_preview.setGravity(Gravity.RIGHT);
			}
			else if(position==2)
			{
				m_preview.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			// SetPreview later uses nAlign as an index into m_arrAlignList, so it has to stay
			// within 0..2.
			m_settingData.nAlign = position;
			m_listAlign.setVisibility(View.INVISIBLE);
			m_bShowTopMenu = false;
		}		    
	};
	
	/**
	 * Handles the two font-unity buttons and the reset button, all registered in onCreate.
	 */
	View.OnClickListener mClickListenter = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.setting_fontunify_on:
				// Acts only when the state actually flips, so tapping "on" again neither redraws
				// nor sets m_bRecal.
				if(m_settingData.bFontUnity==false)
				{
					m_unityOn.setBackgroundResource(R.drawable.on);
					m_unityOff.setBackgroundResource(R.drawable.off_dim);
					// While unity is on, this click sets the preview to a fixed size of 8,
					// whatever the slider holds.
					m_preview.setTextSize(8);
					m_settingData.bFontUnity = true;
					m_bRecal = true;
				}
				break;
			case R.id.setting_fontunify_off:
				if(m_settingData.bFontUnity==true)
				{
					m_unityOn.setBackgroundResource(R.drawable.on_dim);
					m_unityOff.setBackgroundResource(R.drawable.off);
					// Turning unity off restores the slider's size formula; nFontSize 11 gives 24
					// * 160 / 240 = 3840 / 240 = 16.
					m_preview.setTextSize((m_settingData.nFontSize + 13) * 160 / 240);
					m_settingData.bFontUnity = false;
					m_bRecal = true;
				}
				break;
			// Reset writes defaults into the data object: face becomes list item 0 "Auto", unity
			// off, black text stored as "#000000" (so the label shows "As"), white background.
			case R.id.setting_init:
				m_settingData.strFontFace	= m_arrFontfaceList.get(0);
				m_settingData.bFontUnity	= false;
				m_settingData.nFontSize		= xmlSettingTag.DEFAULT_FONTSIZE;
				m_settingData.strFontColor	= "#000000";
				m_settingData.strBackColor	= "#ffffff";
				m_settingData.nLineBetween  = xmlSettingTag.DEFAULT_LINE_BETWEEN;
				m_settingData.nAlign 		= xmlSettingTag.DEFAULT_ALIGN;
				m_bRecal = true;
				// SetPreview pushes the reset values into every widget, including both seek bars.
				SetPreview();
				break;
			}
		}
	};
	
	/**
	 * Builds the screen, applies any orientation lock, loads saved values, wires the listeners and
	 * popups, then draws the preview once.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xmlsetting);

		// The list layout is inflated with no parent and added as the scroll view's child.
		FrameLayout viewSetting = (FrameLayout)View.inflate(this, R.layout.xmlsettinglist, null);
		ScrollView svw = (ScrollView)findViewById(R.id.setting_view);
		svw.addView(viewSetting);
		
		// Initialize screen orientation
		Intent intent = getIntent();
		// The extra holds a Configuration orientation, which setRequestedOrientation takes as the
		// matching ActivityInfo value. Without "lock" the orientation is left to the device.
		int nOrient = intent.getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
		boolean bLock = intent.getBooleanExtra("lock", false);
		if(bLock)
		{
			if(nOrient == Configuration.ORIENTATION_LANDSCAPE)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		
		// Missing keys fall back to "Monospace", "Auto" text colour, a "#ffffff" background and
		// the xmlSettingTag defaults for the numbers.
		m_prefSetting = getSharedPreferences("xmlSetting", MODE_PRIVATE);
		m_settingData = new xmlSettingData();
		m_settingData.strFontFace = m_prefSetting.getString(xmlSettingTag.TAG_FONT_FACE, "Monospace");
		m_settingData.bFontUnity = m_prefSetting.getBoolean(xmlSettingTag.TAG_FONT_UNITY, false);
		m_settingData.nFontSize = m_prefSetting.getInt(xmlSettingTag.TAG_FONT_SIZE, xmlSettingTag.DEFAULT_FONTSIZE);
		m_settingData.strFontColor = m_prefSetting.getString(xmlSettingTag.TAG_FONT_COLOR, "Auto");
		m_settingData.strBackColor = m_prefSetting.getString(xmlSettingTag.TAG_BACK_COLOR, "#ffffff");
		m_settingData.nLineBetween = m_prefSetting.getInt(xmlSettingTag.TAG_LINE_BETWEEN, xmlSettingTag.DEFAULT_LINE_BETWEEN);
		m_settingData.nAlign = m_prefSetting.getInt(xmlSettingTag.TAG_ALIGN, xmlSettingTag.DEFAULT_ALIGN);
		
		// This order defines the positions the font face listener maps to typefaces.
		m_arrFontfaceList = new ArrayList<String>();
		m_arrFontfaceList.add("Auto");
		m_arrFontfaceList.add("Sans_serif");
		m_arrFontfaceList.add("Serif");
		m_arrFontfaceList.add("Monospace");
		// This order defines the positions stored as nAlign.
		m_arrAlignList = new ArrayList<String>();
		m_arrAlignList.add("왼쪽");
		m_arrAlignList.add("오른쪽");
		m_arrAlignList.add("가운데");
		
		m_fontcolor = (TextView)findViewById(R.id.setting_fontcolor);
		m_backcolor = (ImageView)findViewById(R.id.setting_backcolor);
		
		m_preview = (TextView)findViewById(R.id.setting_preview_text);
		m_unityOn = (Button)findViewById(R.id.setting_fontunify_on);
		m_unityOff = (Button)findViewById(R.id.setting_fontunify_off);
		m_unityOn.setOnClickListener(mClickListenter);
		m_unityOff.setOnClickListener(mClickListenter);
		m_seekFontSize = (SeekBar)findViewById(R.id.setting_fontsize);
		// Font size progress runs from 0 to 35 and is stored directly as nFontSize.
		m_seekFontSize.setMax(35);	
		m_seekFontSize.setOnSeekBarChangeListener(this);
		m_fontface = (TextView)findViewById(R.id.setting_fontface);
		m_fontface.setText(m_settingData.strFontFace);
		m_align = (TextView)findViewById(R.id.setting_align);
		
		m_viewSetting = (ScrollView)findViewById(R.id.setting_view);
		m_btnInit = (Button)findViewById(R.id.setting_init);
		m_btnInit.setOnClickListener(mClickListenter);
		
		// All five rows share mTouchEvent, which opens the popup matching the row's id.
		findViewById(R.id.cell_fontface).setOnTouchListener(mTouchEvent);
		findViewById(R.id.cell_fontsize).setOnTouchListener(mTouchEvent);
		findViewById(R.id.cell_fontcolor).setOnTouchListener(mTouchEvent);
		findViewById(R.id.cell_backcolor).setOnTouchListener(mTouchEvent);
		findViewById(R.id.cell_align).setOnTouchListener(mTouchEvent);
		
		m_listFontface = (ListView)findViewById(R.id.pop_font);
		MyTextListAdapter txtAdapter = new MyTextListAdapter(this, R.layout.xmlcelltext, m_arrFontfaceList);
		m_listFontface.setOnItemClickListener(mItemClickListenerFontface); 
		m_listFontface.setAdapter(txtAdapter);
		// Each popup starts hidden and appears only when its row is tapped.
		m_listFontface.setVisibility(View.INVISIBLE);
		m_seekLineBetween = (SeekBar)findViewById(R.id.setting_linebetween);
		// Line spacing progress runs from 0 to 30 and is passed to setLineSpacing as extra
		// spacing.
		m_seekLineBetween.setMax(30);
		m_seekLineBetween.setOnSeekBarChangeListener(this);
		
		// Must run before the colour adapters are built, since both take m_arrColorData.
		InitColorData();
		m_listFontcolor = (ListView)findViewById(R.id.pop_font_color);
		// Both colour adapters share the same data list and differ only in the final flag; the
		// font-colour listener subtracts one from its position, the background listener does not.
		MyColorListAdapter colorAdapter = new MyColorListAdapter(this, R.layout.xmlcellcolor, m_arrColorData, true);
		m_listFontcolor.setOnItemClickListener(mItemClickListenerFontcolor); 
		m_listFontcolor.setAdapter(colorAdapter);
		m_listFontcolor.setVisibility(View.INVISIBLE);
		m_listBackcolor = (ListView)findViewById(R.id.pop_back_color);
		colorAdapter = new MyColorListAdapter(this, R.layout.xmlcellcolor, m_arrColorData, false);
		m_listBackcolor.setOnItemClickListener(mItemClickListenerBackcolor); 
		m_listBackcolor.setAdapter(colorAdapter);
		m_listBackcolor.setVisibility(View.INVISIBLE);
		m_listAlign = (ListView)findViewById(R.id.pop_align);
		txtAdapter = new MyTextListAdapter(this, R.layout.xmlcelltext, m_arrAlignList);
		m_listAlign.setOnItemClickListener(mItemClickListenerAlign); 
		m_listAlign.setAdapter(txtAdapter);
		m_listAlign.setVisibility(View.INVISIBLE);

		// SetPreview's setProgress calls can fire onProgressChanged, which sets m_bRecal, so both
		// flags are reset afterwards to start the screen with no change recorded.
		SetPreview();
		m_bRecal = false;
		m_bShowTopMenu = false;
	}
	/**
	 * Back with a popup open hides all four popups and returns to the settings; Back otherwise
	 * saves everything and finishes. The method returns false for every key.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(m_bShowTopMenu)
			{
				m_bShowTopMenu = false;
				m_viewSetting.setVisibility(View.VISIBLE);
				m_btnInit.setVisibility(View.VISIBLE);
				m_listFontface.setVisibility(View.INVISIBLE);
				m_listFontcolor.setVisibility(View.INVISIBLE);
				m_listBackcolor.setVisibility(View.INVISIBLE);
				m_listAlign.setVisibility(View.INVISIBLE);
			}
			else
			{
				// commit writes synchronously, so the values are stored before the result reaches
				// the caller.
				SharedPreferences.Editor prefEditor = m_prefSetting.edit();
			    prefEditor.putString(xmlSettingTag.TAG_FONT_FACE, m_settingData.strFontFace);
			    prefEditor.putBoolean(xmlSettingTag.TAG_FONT_UNITY, m_settingData.bFontUnity);
			    prefEditor.putInt(xmlSettingTag.TAG_FONT_SIZE, m_settingData.nFontSize);
			    prefEditor.putString(xmlSettingTag.TAG_FONT_COLOR, m_settingData.strFontColor);
			    prefEditor.putString(xmlSettingTag.TAG_BACK_COLOR, m_settingData.strBackColor);
			    prefEditor.putInt(xmlSettingTag.TAG_LINE_BETWEEN, m_settingData.nLineBetween);
			    prefEditor.putInt(xmlSettingTag.TAG_ALIGN, m_settingData.nAlign);
			    prefEditor.commit();

				Intent intent = new Intent();
				// The caller learns through this extra whether a value affecting layout changed.
				intent.putExtra("changesetting", m_bRecal);
				setResult( RESULT_OK, intent );
				finish();
			}
		}
	    return false;
	}

	/**
	 * Instead of building a menu it starts xmlSettingMenu for a result; returning false means no
	 * options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		Intent intent = new Intent(this, xmlSettingMenu.class);
		startActivityForResult(intent, SETTING_MENU);
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A reply other than RESULT_OK leaves this screen open and unchanged.
		if(resultCode==RESULT_OK){
			int select = data.getIntExtra("setting", 0);
			// Choice 0, which is also the value when the extra is absent, quits without saving and
			// reports RESULT_CANCELED.
			if(select==0)
			{
				Intent intent = new Intent();
				setResult( RESULT_CANCELED, intent );
				finish();
			}
			else
			{
				// Any other choice saves and returns exactly as Back does in onKeyUp.
				SharedPreferences.Editor prefEditor = m_prefSetting.edit();
			    prefEditor.putString(xmlSettingTag.TAG_FONT_FACE, m_settingData.strFontFace);
			    prefEditor.putBoolean(xmlSettingTag.TAG_FONT_UNITY, m_settingData.bFontUnity);
			    prefEditor.putInt(xmlSettingTag.TAG_FONT_SIZE, m_settingData.nFontSize);
			    prefEditor.putString(xmlSettingTag.TAG_FONT_COLOR, m_settingData.strFontColor);
			    prefEditor.putString(xmlSettingTag.TAG_BACK_COLOR, m_settingData.strBackColor);
			    prefEditor.putInt(xmlSettingTag.TAG_LINE_BETWEEN, m_settingData.nLineBetween);
			    prefEditor.putInt(xmlSettingTag.TAG_ALIGN, m_settingData.nAlign);
			    prefEditor.commit();

				Intent intent = new Intent();
				intent.putExtra("changesetting", m_bRecal);
				setResult( RESULT_OK, intent );
				finish();
			}
		}
	}
	
	
	/**
	 * Copies m_settingData into every widget. The preview typeface is always set to DEFAULT and
	 * its gravity to LEFT, whatever the stored face and alignment; only the labels show those two
	 * values.
	 */
	public void SetPreview(){
		m_preview.setTypeface(Typeface.DEFAULT);
		m_fontface.setText(m_settingData.strFontFace);
		// Integer arithmetic with the multiply first, the slider's formula. For nFontSize 0 this is
		// 13 * 160 / 240 = 2080 / 240 = 8; for 35 it is 48 * 160 / 240 = 32.
		m_preview.setTextSize((m_settingData.nFontSize + 13) * 160 / 240);
		// Moving the seek bar can invoke onProgressChanged, which resizes the preview with the same
		// formula. The unity branch below runs after it, so its size wins when unity is on.
		m_seekFontSize.setProgress(m_settingData.nFontSize);
		if(m_settingData.bFontUnity)
		{
			m_unityOn.setBackgroundResource(R.drawable.on);
			m_unityOff.setBackgroundResource(R.drawable.off_dim);
			// With unity on, the preview uses DEFAULT_FONTSIZE as its text size in place of the
			// slider formula.
			m_preview.setTextSize(xmlSettingTag.DEFAULT_FONTSIZE);
		}
		else
		{
			m_unityOn.setBackgroundResource(R.drawable.on_dim);
			m_unityOff.setBackgroundResource(R.drawable.off);
		}
		
		// "Auto" is matched ignoring case; any other stored value is handed to Color.parseColor
		// and must be a colour string it accepts, such as "#rrggbb".
		if(m_settingData.strFontColor.compareToIgnoreCase("Auto")==0)
		{
			m_preview.setTextColor(Color.BLACK);
			m_fontcolor.setTextColor(Color.BLACK);
			m_fontcolor.setText(m_settingData.strFontColor);
		}
		else
		{
			m_preview.setTextColor(Color.parseColor(m_settingData.strFontColor));
			m_fontcolor.setTextColor(Color.parseColor(m_settingData.strFontColor));
			m_fontcolor.setText("As");
		}
		m_preview.setBackgroundColor(Color.parseColor(m_settingData.strBackColor));
		m_backcolor.setBackgroundColor(Color.parseColor(m_settingData.strBackColor));
		// nLineBetween is extra spacing added to each line, with the multiplier left at 1.
		m_preview.setLineSpacing(m_settingData.nLineBetween, 1.0f);
		m_seekLineBetween.setProgress(m_settingData.nLineBetween);
		m_preview.setGravity(Gravity.LEFT);
		// nAlign indexes the three-item alignment list, so a stored value outside 0..2 would fail
		// here.
		m_align.setText(m_arrAlignList.get(m_settingData.nAlign));
	}

	/**
	 * Runs for user drags and also for setProgress calls from SetPreview; both cases update the
	 * data object and set m_bRecal.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(seekBar.getId()==R.id.setting_fontsize)
		{
			m_settingData.nFontSize = progress;
			// Example: progress 20 gives 33 * 160 / 240 = 5280 / 240 = 22; this resizes the
			// preview even while font unity is on.
			m_preview.setTextSize((progress+13)*160/240);
		}
		else if(seekBar.getId()==R.id.setting_linebetween)
		{
			m_settingData.nLineBetween = progress;
			// Same mapping as SetPreview: progress is the added line spacing.
			m_preview.setLineSpacing(progress, 1.0f);
		}
		m_bRecal = true;
	}
	/**
	 * Nothing is needed when tracking starts or stops; values are applied as progress changes.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	}
	
	public void onStopTrackingTouch(SeekBar seekBar) {}

	/**
	 * Fills the shared colour list with name and "#rrggbb" pairs; the order sets the popup
	 * positions, and each value is parsed by Color.parseColor when picked. Some names share one
	 * hex value, such as cyan and aqua.
	 */
	private void InitColorData(){
		m_arrColorData = new ArrayList<MyColorListItem>();
		m_arrColorData.add(new MyColorListItem("black", "#000000"));
		m_arrColorData.add(new MyColorListItem("dimgray", "#696969"));
		m_arrColorData.add(new MyColorListItem("gray", "#808080"));
		m_arrColorData.add(new MyColorListItem("darkgray", "#a9a9a9"));
		m_arrColorData.add(new MyColorListItem("silver", "#c0c0c0"));
		m_arrColorData.add(new MyColorListItem("lightgrey", "#d3d3d3"));
		m_arrColorData.add(new MyColorListItem("gainsboro", "#dcdcdc"));
		m_arrColorData.add(new MyColorListItem("whitesmoke", "#f5f5f5"));
		m_arrColorData.add(new MyColorListItem("white", "#ffffff"));
		m_arrColorData.add(new MyColorListItem("snow", "#fffafa"));
		m_arrColorData.add(new MyColorListItem("ghostwhite", "#f8f8ff"));
		m_arrColorData.add(new MyColorListItem("floralwhite", "#fffaf0"));
		m_arrColorData.add(new MyColorListItem("linen", "#faf0e6"));
		m_arrColorData.add(new MyColorListItem("antiquewhite", "#faebd7"));
		m_arrColorData.add(new MyColorListItem("papayawhip", "#ffefd5"));
		m_arrColorData.add(new MyColorListItem("blanchedalmond", "#ffebcd"));
		m_arrColorData.add(new MyColorListItem("bisque", "#ffe4c4"));
		m_arrColorData.add(new MyColorListItem("moccasin", "#ffe4b5"));
		m_arrColorData.add(new MyColorListItem("navajowhite", "#ffdead"));
		m_arrColorData.add(new MyColorListItem("peachpuff", "#ffdab9"));
		m_arrColorData.add(new MyColorListItem("mistyrose", "#ffe4e1"));
		m_arrColorData.add(new MyColorListItem("lavenderblush", "#fff0f5"));
		m_arrColorData.add(new MyColorListItem("seashell", "#fff5ee"));
		m_arrColorData.add(new MyColorListItem("oldlace", "#fdf5e6"));
		m_arrColorData.add(new MyColorListItem("ivory", "#fffff0"));
		m_arrColorData.add(new MyColorListItem("honeydew", "#f0fff0"));
		m_arrColorData.add(new MyColorListItem("mintcream", "#f5fffa"));
		m_arrColorData.add(new MyColorListItem("azure", "#f0ffff"));
		m_arrColorData.add(new MyColorListItem("aliceblue", "#f0f8ff"));
		m_arrColorData.add(new MyColorListItem("lavender", "#e6e6fa"));
		m_arrColorData.add(new MyColorListItem("lightsteelblue", "#b0c4de"));
		m_arrColorData.add(new MyColorListItem("lightslategray", "#778899"));
		m_arrColorData.add(new MyColorListItem("slategray", "#708090"));
		m_arrColorData.add(new MyColorListItem("steelblue", "#4682b4"));
		m_arrColorData.add(new MyColorListItem("royalblue", "#4169e1"));
		m_arrColorData.add(new MyColorListItem("midnightblue", "#191970"));
		m_arrColorData.add(new MyColorListItem("navy", "#000080"));
		m_arrColorData.add(new MyColorListItem("darkblue", "#00008b"));
		m_arrColorData.add(new MyColorListItem("mediumblue", "#0000cd"));
		m_arrColorData.add(new MyColorListItem("blue", "#0000ff"));
		m_arrColorData.add(new MyColorListItem("dodgerblue", "#1e90ff"));
		m_arrColorData.add(new MyColorListItem("cornflowerblue", "#6495ed"));
		m_arrColorData.add(new MyColorListItem("deepskyblue", "#00bfff"));
		m_arrColorData.add(new MyColorListItem("lightskyblue", "#87cefa"));
		m_arrColorData.add(new MyColorListItem("skyblue", "#87ceeb"));
		m_arrColorData.add(new MyColorListItem("lightblue", "#add8e6"));
		m_arrColorData.add(new MyColorListItem("powderblue", "#b0e0e6"));
		m_arrColorData.add(new MyColorListItem("paleturquoise", "#afeeee"));
		m_arrColorData.add(new MyColorListItem("lightcyan", "#e0ffff"));
		m_arrColorData.add(new MyColorListItem("cyan", "#00ffff"));
		m_arrColorData.add(new MyColorListItem("aqua", "#00ffff"));
		m_arrColorData.add(new MyColorListItem("turquoise", "#40e0d0"));
		m_arrColorData.add(new MyColorListItem("mediumturquoise", "#48d1cc"));
		m_arrColorData.add(new MyColorListItem("darkturquoise", "#00ced1"));
		m_arrColorData.add(new MyColorListItem("lightseagreen", "#20b2aa"));
		m_arrColorData.add(new MyColorListItem("cadetblue", "#5f9ea0"));
		m_arrColorData.add(new MyColorListItem("darkcyan", "#008b8b"));
		m_arrColorData.add(new MyColorListItem("teal", "#008080"));
		m_arrColorData.add(new MyColorListItem("darkslategray", "#2f4f4f"));
		m_arrColorData.add(new MyColorListItem("darkgreen", "#006400"));
		m_arrColorData.add(new MyColorListItem("green", "#008000"));
		m_arrColorData.add(new MyColorListItem("forestgreen", "#228b22"));
		m_arrColorData.add(new MyColorListItem("seagreen", "#2e8b57"));
		m_arrColorData.add(new MyColorListItem("mediumseagreen", "#3cb371"));
		m_arrColorData.add(new MyColorListItem("mediumaquamarine", "#66cdaa"));
		m_arrColorData.add(new MyColorListItem("darkseagreen", "#8fbc8f"));
		m_arrColorData.add(new MyColorListItem("aquamarine", "#7fffd4"));
		m_arrColorData.add(new MyColorListItem("palegreen", "#98fb98"));
		m_arrColorData.add(new MyColorListItem("lightgreen", "#90ee90"));
		m_arrColorData.add(new MyColorListItem("springgreen", "#00ff7f"));
		m_arrColorData.add(new MyColorListItem("mediumspringgreen", "#00fa9a"));
		m_arrColorData.add(new MyColorListItem("lawngreen", "#7cfc00"));
		m_arrColorData.add(new MyColorListItem("chartreuse", "#7fff00"));
		m_arrColorData.add(new MyColorListItem("greenyellow", "#adff2f"));
		m_arrColorData.add(new MyColorListItem("lime", "#00ff00"));
		m_arrColorData.add(new MyColorListItem("limegreen", "#32cd32"));
		m_arrColorData.add(new MyColorListItem("yellowgreen", "#9acd32"));
		m_arrColorData.add(new MyColorListItem("darkolivegreen", "#556b2f"));
		m_arrColorData.add(new MyColorListItem("olivedrab", "#6b8e23"));
		m_arrColorData.add(new MyColorListItem("olive", "#808000"));
		m_arrColorData.add(new MyColorListItem("darkkhaki", "#bdb76b"));
		m_arrColorData.add(new MyColorListItem("palegoldenrod", "#eee8aa"));
		m_arrColorData.add(new MyColorListItem("cornsilk", "#fff8dc"));
		m_arrColorData.add(new MyColorListItem("beige", "#f5f5dc"));
		m_arrColorData.add(new MyColorListItem("lightyellow", "#ffffe0"));
		m_arrColorData.add(new MyColorListItem("lightgoldenrodyellow", "#fafad2"));
		m_arrColorData.add(new MyColorListItem("lemonchiffon", "#fffacd"));
		m_arrColorData.add(new MyColorListItem("wheat", "#f5deb3"));
		m_arrColorData.add(new MyColorListItem("burlywood", "#deb887"));
		m_arrColorData.add(new MyColorListItem("tan", "#d2b48c"));
		m_arrColorData.add(new MyColorListItem("khaki", "#f0e68c"));
		m_arrColorData.add(new MyColorListItem("yellow", "#ffff00"));
		m_arrColorData.add(new MyColorListItem("gold", "#ffd700"));
		m_arrColorData.add(new MyColorListItem("orange", "#ffa500"));
		m_arrColorData.add(new MyColorListItem("sandybrown", "#f4a460"));
		m_arrColorData.add(new MyColorListItem("darkorange", "#ff8c00"));
		m_arrColorData.add(new MyColorListItem("goldenrod", "#daa520"));
		m_arrColorData.add(new MyColorListItem("peru", "#cd853f"));
		m_arrColorData.add(new MyColorListItem("darkgoldenrod", "#b8860b"));
		m_arrColorData.add(new MyColorListItem("chocolate", "#d2691e"));
		m_arrColorData.add(new MyColorListItem("sienna", "#a0522d"));
		m_arrColorData.add(new MyColorListItem("saddlebrown", "#8b4513"));
		m_arrColorData.add(new MyColorListItem("maroon", "#800000"));
		m_arrColorData.add(new MyColorListItem("darkred", "#8b0000"));
		m_arrColorData.add(new MyColorListItem("brown", "#a52a2a"));
		m_arrColorData.add(new MyColorListItem("firebrick", "#b22222"));
		m_arrColorData.add(new MyColorListItem("indianred", "#cd5c5c"));
		m_arrColorData.add(new MyColorListItem("rosybrown", "#bc8f8f"));
		m_arrColorData.add(new MyColorListItem("darksalmon", "#e9967a"));
		m_arrColorData.add(new MyColorListItem("lightcoral", "#f08080"));
		m_arrColorData.add(new MyColorListItem("salmon", "#fa8072"));
		m_arrColorData.add(new MyColorListItem("lightsalmon", "#ffa07a"));
		m_arrColorData.add(new MyColorListItem("coral", "#ff7f50"));
		m_arrColorData.add(new MyColorListItem("tomato", "#ff6347"));
		m_arrColorData.add(new MyColorListItem("orangered", "#ff4500"));
		m_arrColorData.add(new MyColorListItem("red", "#ff0000"));
		m_arrColorData.add(new MyColorListItem("crimson", "#dc143c"));
		m_arrColorData.add(new MyColorListItem("mediumvioletred", "#c71585"));
		m_arrColorData.add(new MyColorListItem("deeppink", "#ff1493"));
		m_arrColorData.add(new MyColorListItem("hotpink", "#ff69b4"));
		m_arrColorData.add(new MyColorListItem("palevioletred", "#db7093"));
		m_arrColorData.add(new MyColorListItem("pink", "#ffc0cb"));
		m_arrColorData.add(new MyColorListItem("lightpink", "#ffb6c1"));
		m_arrColorData.add(new MyColorListItem("thistle", "#d8bfd8"));
		m_arrColorData.add(new MyColorListItem("magenta", "#ff00ff"));
		m_arrColorData.add(new MyColorListItem("fuchsia", "#ff00ff"));
		m_arrColorData.add(new MyColorListItem("violet", "#ee82ee"));
		m_arrColorData.add(new MyColorListItem("plum", "#dda0dd"));
		m_arrColorData.add(new MyColorListItem("orchid", "#da70d6"));
		m_arrColorData.add(new MyColorListItem("mediumorchid", "#ba55d3"));
		m_arrColorData.add(new MyColorListItem("darkorchid", "#9932cc"));
		m_arrColorData.add(new MyColorListItem("darkviolet", "#9400d3"));
		m_arrColorData.add(new MyColorListItem("darkmagenta", "#8b008b"));
		m_arrColorData.add(new MyColorListItem("purple", "#800080"));
		m_arrColorData.add(new MyColorListItem("indigo", "#4b0082"));
		m_arrColorData.add(new MyColorListItem("darkslateblue", "#483d8b"));
		m_arrColorData.add(new MyColorListItem("blueviolet", "#8a2be2"));
		m_arrColorData.add(new MyColorListItem("mediumpurple", "#9370db"));
		m_arrColorData.add(new MyColorListItem("slateblue", "#6a5acd"));		
		m_arrColorData.add(new MyColorListItem("mediumslateblue", "#7b68ee"));
	}
}
