/*
 * Holds one paragraph of a book, either text with its own font settings or an image named by
 * m_imageName, and measures it for pagination. GetHeight must run first: it stores the total
 * height in m_nHeight and, for text, fills m_lineDatas by wrapping characters against the page
 * width. GetValidLine, GetLineHeight, GetRemainHeight and GetLineFromTextIdx then read that list
 * to split the paragraph across pages and map a character offset to a line. Image paragraphs keep
 * no line entries and are sized by m_nHeight alone.
 */
package com.belverel.util;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

public class xmlParagraph{
	public static class FontContext {
		public FontContext() {
		};

		public String m_strFont = "굴림";
		public int m_nSize = 13;
		public boolean m_bBold = false;
		public String m_fontColor = "#000000";
	};
	public FontContext m_fontData = new FontContext();

	/**
	 * One wrapped line: index in m_contents of its first character, its height in pixels, and the
	 * x reached by its last character, margin and indent included.
	 */
	public static class LineData{
		public int m_nStartChar = 0;
		public int m_height = 0;
		public int m_width = 0;
	}
	public boolean m_bToc = false;
	public boolean m_bNextPage = false;
	public int m_indentSpaceCount = 0;
	public String m_contents = ""; 
	public String m_imageName = "";
	public String m_alignment = ""; 
	public int m_linkParagraph = -1; 	
	public int m_lineCount;
	public int m_nIndex;
	public int m_nHeight;
	public int m_nTableOfContentsPage;
	
	public ArrayList<LineData> m_lineDatas = new ArrayList<LineData>();
	
	/**
	 * Returns the paragraph height in pixels and also stores it in m_nHeight; for text every line
	 * adds the font line height plus nLineBetween.
	 */
	public int GetHeight(xmlBookManager bookmanager, int pageWidth, int pageHeight, int nSettingFontSize,
			int nLineBetween ,boolean bFontUnify ){
		if (IsImage()) {
			int nIndex = bookmanager.GetImage(m_imageName);
			if(nIndex == -1) {
				m_nHeight = 0;
				return 0;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the image dimensions are read, so no bitmap is allocated here.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bookmanager.GetFileData(nIndex),0,bookmanager.GetFileSize(nIndex), options);
			m_nHeight = options.outHeight;
			// Wide images are scaled to the page width: a 1200x900 image on a 600-wide page gives
			// scale 0.5 and height 450.
			if(options.outWidth>pageWidth) {
				float scale = (float)pageWidth/(float)options.outWidth;
				m_nHeight = (int)((float)options.outHeight * scale);
			}
			// Heights below 20 are doubled, then the result is capped at the page height.
			if(m_nHeight<20)
				m_nHeight = m_nHeight*2;
			if(m_nHeight>pageHeight) 
				m_nHeight = pageHeight;
			return m_nHeight;
		}
		m_nHeight = 0;
		int x = xmlBasicData.xmlDisplayData.MARGIN_X;
		LineData linedata = new LineData();
		
		x = x + m_indentSpaceCount;
		// Empty text gives height 0 and adds no line entry.
		if( m_contents.length() == 0) {
			linedata.m_height =0;
			return 0;
		}
		
		Paint paint = new Paint();

		Typeface tfont; 
		if (m_fontData.m_bBold) {
			tfont = Typeface.create(m_fontData.m_strFont, Typeface.BOLD);
		} else {
			tfont = Typeface.create(m_fontData.m_strFont, Typeface.NORMAL);
		}
		paint.setTypeface(tfont);
		// With bFontUnify the paragraph's own size is ignored; otherwise the setting offset is
		// added, e.g. 13 + 2 = 15.
		if(bFontUnify) {
			paint.setTextSize(xmlBasicData.xmlSettingTag.DEFAULT_FONTSIZE);
		} else {
			paint.setTextSize(m_fontData.m_nSize+nSettingFontSize);
		}
		
		int w = (int)Math.ceil(paint.measureText("가"));
		int fh = paint.getFontMetricsInt(null);
		linedata.m_height = fh;
		
		// wrap to a new line whenever the next character would reach the page width
		for (int i = 0; i < m_contents.length(); i++) {
			w = (int)Math.ceil (paint.measureText(m_contents.substring(i, i+1)) );

			// The line closes once x + w reaches pageWidth: with pageWidth 300, x 290 and w 14,
			// 304 >= 300 so character i starts a new line at MARGIN_X + 14, without the indent.
			if(x + w >= pageWidth){		
				m_nHeight += linedata.m_height;
				m_lineDatas.add(linedata);
				m_nHeight += nLineBetween;
				x = xmlBasicData.xmlDisplayData.MARGIN_X+w;
				linedata = new xmlParagraph.LineData(); 
				linedata.m_height = fh;
				linedata.m_nStartChar = i;
			}
			else{
				x += w;
				linedata.m_width = x;	
			}
		}
		
		// The last line is always added, so non-empty text has at least one entry and the height
		// ends with one nLineBetween.
		m_lineDatas.add(linedata);
		m_nHeight += linedata.m_height;
		
		m_nHeight += nLineBetween;
		
		return m_nHeight;
	}
	
	/**
	 * Returns the index of the last line that fits in remainHeight counting from Startline, e.g.
	 * lines of 20 with gap 5 and 60 left: 25, 50, then 75 > 60 returns 1. Images return 1 if they
	 * fit, else 0.
	 */
	public int GetValidLine(int Startline, int remainHeight, int nLineBetween)
	{
		if(IsImage()){
			if(m_nHeight>remainHeight)
				return 0;
			return 1;
		}

		int idx;
		int data = 0;
		// When the whole paragraph is shorter than remainHeight, the last index is returned
		// without counting from Startline.
		if (m_nHeight >= remainHeight) {
			for (idx = Startline; idx < m_lineDatas.size(); idx++) {
				LineData linedata = m_lineDatas.get(idx);
				if (data + linedata.m_height + nLineBetween > remainHeight)
					return idx - 1;
				data += linedata.m_height + nLineBetween;
			}

			return m_lineDatas.size()-1;
		}

		return m_lineDatas.size()-1;
	}	
	
	/**
	 * Sums lines nStartLine to nEndLine inclusive, each with its gap; images return their whole
	 * height.
	 */
	public int GetLineHeight(int nStartLine, int nEndLine, int nLineBetween)
	{
		if(IsImage())
			return m_nHeight;
		LineData linedata;
		int idx;
		int data = 0;
		for (idx = nStartLine; idx <= nEndLine; idx++) {
			linedata = m_lineDatas.get(idx);
			data += linedata.m_height + nLineBetween;
		}

		return data;
	}
	
	/**
	 * Height of every line from nStartLine to the end, each with its gap.
	 */
	public int GetRemainHeight(int nStartLine, int nLineBetween)
	{
		LineData linedata;
		int idx = nStartLine;
		int data = 0;
		for (idx = nStartLine; idx < m_lineDatas.size(); idx ++) {
			linedata = m_lineDatas.get(idx);
			data += linedata.m_height + nLineBetween;
		}

		return data;
	}
	
	public int GetLineCount(){
		return m_lineDatas.size();
	}


	/**
	 * Any non-empty image name makes the paragraph an image; m_contents is then ignored by the
	 * height methods.
	 */
	public boolean IsImage(){
		return m_imageName.length()>0;
	}
	
	public xmlBasicData.xmlSearchedData GetLineFromTextIdx(int text_idx)
	{
		int i=0;
		for(i=0; i<m_lineDatas.size()-1; i++)
		{
			LineData line = m_lineDatas.get(i);
			LineData line2 = m_lineDatas.get(i+1);					
			if(line.m_nStartChar<=text_idx && text_idx<line2.m_nStartChar){
				xmlBasicData.xmlSearchedData st = new xmlBasicData.xmlSearchedData();
				st.m_nLineInx = i;
				st.m_nCharIdx = text_idx - line.m_nStartChar;
				return st;
			}
		}
			
		xmlBasicData.xmlSearchedData st = new xmlBasicData.xmlSearchedData();
		LineData line = m_lineDatas.get(i);					
		st.m_nLineInx = i;
		st.m_nCharIdx = text_idx - line.m_nStartChar;		
		
		return st;
	}	
}
