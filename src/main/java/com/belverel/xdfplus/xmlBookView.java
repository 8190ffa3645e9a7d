/*
 * Draws the current page of an xmlBook onto a view and turns pages on taps. onDraw takes the
 * paragraphs between the page's start and end indexes. It draws text line by line from each
 * paragraph's line data and scales embedded images, while a running y coordinate moves down the
 * view. Taps are passed to the hosting xmlBookMain, which is either told the new page number or
 * asked to show its popup. Search hits stored on the book are highlighted on the lines they fall
 * on.
 */
package com.belverel.xdfplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.belverel.util.xmlBasicData.xmlDisplayData;
import com.belverel.util.xmlBasicData.xmlPage;
import com.belverel.util.xmlBasicData.xmlSearchedData;
import com.belverel.util.xmlBasicData.xmlSettingTag;
import com.belverel.util.xmlParagraph;

public class xmlBookView extends View{	
	xmlBook m_book = null;
	/**
	 * Index into m_book.m_pages; onDraw reads that entry directly, so it must stay inside the
	 * list.
	 */
	int 	m_nCurPage = 0;	
	Paint 	m_pnt = null;
	xmlBookMain m_parent = null;
	
	public xmlBookView(Context context) {
		super(context);
		// The cast requires this view to be created with an xmlBookMain activity as its context.
		m_parent = (xmlBookMain)context;
	    m_pnt = new Paint();
	    m_pnt.setAntiAlias(true);
	    m_pnt.setTextAlign(Paint.Align.LEFT);
	    m_book = null;
	}

	public void SetBook( xmlBook book)
	{
		m_book = book;
	}
	
	public void SetCurPage(int nPage)
	{
		m_nCurPage = nPage;
		// Requests a redraw so onDraw paints the new page.
		invalidate();
	}

	// Left third turns back, right third turns forward, middle opens the popup
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int x = (int) event.getX();
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:				
				// With VIEW_WIDTH 480, x below 160 goes back, x above 320 goes forward, and 160 to
				// 320 opens the popup; at the first or last page the number stays put but
				// showPageNO is still called.
				if( x < xmlDisplayData.VIEW_WIDTH/3 )
				{
					if( m_nCurPage > 0)
						m_nCurPage--;
					m_parent.showPageNO(m_nCurPage);
					return true;
				}				
				else if( x > xmlDisplayData.VIEW_WIDTH*2/3 )
				{
					// Reads m_book, so a book must be set before the right third is tapped.
					if( m_nCurPage < m_book.m_pages.size()-1 )
						m_nCurPage++;					
					m_parent.showPageNO(m_nCurPage);
					return true;
				}
				else
				{
					m_parent.showPopup();
				}
				break;			
		}
		return false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Without a book only a white background is painted.
		if( m_book == null )
		{
			canvas.drawColor(Color.WHITE);
		}
		else
		{
			int bgColor = Color.parseColor(m_book.m_settingData.strBackColor);
			canvas.drawColor(bgColor);
			
			// nWidth is reused below as each line's x position, and nHeight is the running
			// baseline y, starting at the top margin; scrW and scrH bound image sizes.
			int nWidth	= xmlDisplayData.VIEW_WIDTH - xmlDisplayData.MARGIN_X*2;
			int nHeight	= xmlDisplayData.MARGIN_Y;
			int scrW = nWidth;
			int scrH = xmlDisplayData.VIEW_HEIGHT - xmlDisplayData.MARGIN_Y*2;
			// While the book is still calculating its pages, only the background is drawn.
			if( m_book == null || m_book.m_bCalculating == true )
				return;			
			
			xmlPage page = m_book.m_pages.get(m_nCurPage);			
			for( int i=page.m_startParaIdx;i<=page.m_endParaIdx;i++ )
			{
				xmlParagraph para = m_book.m_paragraphs.get(i);
				
				int y;
				if( para.IsImage()== false )
				{
					// The paragraph's own color applies unless the setting gives a color other
					// than "auto".
					int fontColor = Color.parseColor(para.m_fontData.m_fontColor);
					if( m_book.m_settingData.strFontColor.compareToIgnoreCase("auto")!=0 )
					{
						fontColor = Color.parseColor(m_book.m_settingData.strFontColor);
					}
					m_pnt.setColor(fontColor);					
					// With unified fonts every paragraph gets one fixed size; otherwise the
					// setting is an offset added to the paragraph's size.
					if( m_book.m_settingData.bFontUnity == true )
					{
						m_pnt.setTextSize(xmlSettingTag.DEFAULT_FONTSIZE);
					}
					else
					{
						m_pnt.setTextSize( para.m_fontData.m_nSize + m_book.m_settingData.nFontSize );
					}
					if( para.m_fontData.m_bBold == true )
						m_pnt.setTypeface(Typeface.create(para.m_fontData.m_strFont, Typeface.BOLD));
					else
						m_pnt.setTypeface(Typeface.create(para.m_fontData.m_strFont, Typeface.NORMAL));
					
					y = 0;				
					// A page that starts partway through its first paragraph resumes at
					// m_startLine.
					if( page.m_startParaIdx==i && page.m_startLine > 0 )
					{
						y = page.m_startLine;
					}
					while( y<para.m_lineDatas.size())
					{					
						// Advances by the font's recommended line spacing before drawing, so
						// nHeight is this line's baseline.
						nHeight +=m_pnt.getFontMetricsInt(null);					
						xmlParagraph.LineData line = para.m_lineDatas.get(y);
						
						// Paragraph alignment wins; otherwise nAlign 0, 1 or 2 picks left, right
						// or center. With VIEW_WIDTH 480, MARGIN_X 20 and a 200-wide line, right
						// gives x 260 and center gives 20 + (440-200)/2 = 140.
						if( para.m_alignment.compareToIgnoreCase("right")==0 )
							nWidth = xmlDisplayData.VIEW_WIDTH - xmlDisplayData.MARGIN_X - line.m_width;						
						else if( para.m_alignment.compareToIgnoreCase("center")==0 )
							nWidth = xmlDisplayData.MARGIN_X + (xmlDisplayData.VIEW_WIDTH  - xmlDisplayData.MARGIN_X*2 - line.m_width)/2;						
						else				
						{
							if( m_book.m_settingData.nAlign==0 )
								nWidth = xmlDisplayData.MARGIN_X;
							else if( m_book.m_settingData.nAlign==1 )
								nWidth = xmlDisplayData.VIEW_WIDTH - xmlDisplayData.MARGIN_X - line.m_width;		//right align
							else if( m_book.m_settingData.nAlign==2 )
								nWidth = xmlDisplayData.MARGIN_X + (xmlDisplayData.VIEW_WIDTH  - xmlDisplayData.MARGIN_X*2 - line.m_width)/2;			//center
						}
						
						if(m_book.m_bSearch==true)
						{
							int nPreColor = m_pnt.getColor();
							for( int s=0;s<m_book.m_arrSearchList.size();s++)
							{
								xmlSearchedData sdata = m_book.m_arrSearchList.get(s);
								if(sdata.m_nPage==m_nCurPage && sdata.m_nParagraph==i && sdata.m_nLineInx==y)
								{
									int left = nWidth;
									int nc = line.m_nStartChar;
									// Sums single-character widths up to the hit's character index
									// for the left edge, then the widths of as many characters as
									// the key has for the right edge, so the box spans the matched
									// text in the current font.
									for( int c=0;c<sdata.m_nCharIdx;c++)
									{
										String stxt = para.m_contents.substring(nc+c, nc+c+1);
										left += m_pnt.measureText(stxt);
									}

									int right = left;
									nc = line.m_nStartChar + sdata.m_nCharIdx;
									for( int c=0;c<m_book.m_strSearchKey.length();c++)
									{
										String stxt = para.m_contents.substring(nc+c, nc+c+1);
										right += m_pnt.measureText(stxt);
									}
									m_pnt.setColor(Color.parseColor("#ff00ffff"));
									canvas.drawRect(left, nHeight+5, right, nHeight+5-line.m_height, m_pnt);									
								}
							}
							// Restores the text color that the highlight changed.
							m_pnt.setColor(nPreColor);
						}
						
						// The last line runs to the paragraph's end; other lines stop at the next
						// line's start, and if that start is not past this one the rest of the
						// paragraph is drawn.
						if( y==para.m_lineDatas.size()-1)
						{
							canvas.drawText(para.m_contents.substring(line.m_nStartChar), (float)nWidth, (float)nHeight, m_pnt );
						}
						else
						{
							xmlParagraph.LineData nextline = para.m_lineDatas.get(y+1);
							if( nextline.m_nStartChar > line.m_nStartChar )
								canvas.drawText(para.m_contents, line.m_nStartChar, nextline.m_nStartChar, (float)nWidth, (float)nHeight, m_pnt );
							else
								canvas.drawText(para.m_contents.substring(line.m_nStartChar), (float)nWidth, (float)nHeight, m_pnt );
						}
						
						nHeight += m_book.m_settingData.nLineBetween;
						// Stops after the page's end line in its last paragraph.
						if( page.m_endParaIdx==i && page.m_endLine == y )
							break;
						y++;
					}
				}
				else
				{
					// GetImage returns -1 when the name is not found; then nothing is drawn and y
					// does not advance.
					int n = m_book.m_bookManager.GetImage(para.m_imageName);
					if( n != -1 )
					{
						Bitmap bm = BitmapFactory.decodeByteArray(m_book.m_bookManager.GetFileData(n), 0, m_book.m_bookManager.GetFileSize(n));
						
						int imgHeight = bm.getHeight();						
						int imgWidth = bm.getWidth();
						
						// Images are fit to the text width, doubled if shorter than 20, then fit
						// to the text height. For example, 1200x800 with scrW 600 becomes 600x400,
						// and with scrH 300 it then becomes 450x300.
						if( imgWidth > scrW )
						{
							float ratio = (float)scrW / imgWidth;
							imgHeight = (int)((float)bm.getHeight()*ratio);
							imgWidth = (int)((float)bm.getWidth()*ratio);						
						}
						
						if( imgHeight < 20 )
						{
							imgHeight = imgHeight*2;
							imgWidth = imgWidth*2;
						}
						
						if( imgHeight > scrH )
						{
							float ratio = (float)scrH / imgHeight;
							// This rescale goes on from the size reached above.
							imgHeight = (int)((float)imgHeight*ratio);
							imgWidth = (int)((float)imgWidth*ratio);						
						}
						
						Rect orgrc = new Rect(0,0,bm.getWidth(),bm.getHeight());
						Rect desrc = null;
						int nLeft = (xmlDisplayData.VIEW_WIDTH-imgWidth)/2;
						
						// A page holding only this paragraph centers the image vertically.
						if( page.m_startParaIdx == page.m_endParaIdx )
						{
							nHeight = (xmlDisplayData.VIEW_HEIGHT-imgHeight)/2;							
						}
						if(m_nCurPage==0)
						{	
							// On the first page in portrait the image is stretched over the full
							// view width and over the view height plus the top margin, instead of
							// keeping the computed size.
							if( xmlDisplayData.VIEW_WIDTH < xmlDisplayData.VIEW_HEIGHT )
							{
								desrc = new Rect(0,0,xmlDisplayData.VIEW_WIDTH,xmlDisplayData.VIEW_HEIGHT+xmlDisplayData.MARGIN_Y);
							}
							else
								desrc = new Rect(nLeft,nHeight,nLeft+imgWidth,nHeight+imgHeight);
						}
						else
							desrc = new Rect(nLeft,nHeight,nLeft+imgWidth,nHeight+imgHeight);
						
						canvas.drawBitmap(bm, orgrc, desrc, m_pnt);
						
						// Later paragraphs continue below the image.
						nHeight += imgHeight;						
						nHeight += m_book.m_settingData.nLineBetween;
					}
				}
			}		
		}
	}
}
