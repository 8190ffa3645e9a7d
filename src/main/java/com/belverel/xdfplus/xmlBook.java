/*
 * Parses a book's XML markup into a flat list of paragraphs, each carrying text, font, alignment,
 * image and link data. It then lays those paragraphs out into screen-sized pages, points each link
 * paragraph at its target, and builds a table of contents of titles and page numbers.
 * ParserContent fills m_paragraphs, m_linkTo and m_linkFrom, which ResolveLinks, CalculatePage and
 * MakeTableOfContents all read. MakeTableOfContents also reads the m_linkParagraph values set by
 * ResolveLinks and the page list built by CalculatePage, so both must run before it. Font face,
 * colour and size from the settings object can override what the markup asks for.
 */
package com.belverel.xdfplus;

import com.belverel.util.xmlBasicData;
import com.belverel.util.xmlBasicData.xmlDisplayData;
import com.belverel.util.xmlBasicData.xmlLinkData;
import com.belverel.util.xmlBasicData.xmlPage;
import com.belverel.util.xmlBasicData.xmlSearchedData;
import com.belverel.util.xmlBasicData.xmlSettingData;
import com.belverel.util.xmlBookManager;
import com.belverel.util.xmlParagraph;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class xmlBook {
	/**
	 * Link anchors and link sources, each holding the name and the index of the paragraph that was
	 * last added when the tag was read.
	 */
	public ArrayList<xmlLinkData> m_linkTo;
	public ArrayList<xmlLinkData> m_linkFrom;
	
	public  xmlBookManager m_bookManager;
	/**
	 * Rebuilt from scratch on each ParserContent call, so earlier paragraphs, links and line data
	 * are dropped.
	 */
	public  ArrayList<xmlParagraph> m_paragraphs;
	
	/**
	 * CalculatePage recreates these three lists on every call; only m_pages is filled here.
	 */
	public  ArrayList<xmlPage> m_pages;
	public  ArrayList<MyPageListItem> m_arrList;
	public  ArrayList<xmlSearchedData> m_arrSearchList;

	public String m_bookID;
	/**
	 * Parallel arrays of equal length, filled by MakeTableOfContents: entry k's title is shown on
	 * page m_TableOfContentsPage[k].
	 */
	public String[] m_TableOfContentTitles;
	public int m_TableOfContentsPage[];
	
	xmlSettingData m_settingData = null;
	public boolean m_bCalculating;
	public boolean m_bSearch;
	public String m_strSearchKey;
	
	/**
	 * Paragraph that currently receives text, font and image data while parsing; it stays null
	 * until the first tag that creates a paragraph.
	 */
	public xmlParagraph m_paragraph;
	/**
	 * The manager built from the device key supplies the image names for EtcObject tags and is
	 * passed to GetHeight for measuring.
	 */
	public xmlBook(xmlSettingData settingData, String strDeviceKey )
	{
		m_bookManager = new xmlBookManager(strDeviceKey);
		m_settingData = settingData;
		
		m_strSearchKey ="";
		m_bSearch = false;
		m_bCalculating = false;
	}
	/**
	 * Any exception thrown during parsing is caught here and ignored, so malformed input leaves
	 * the lists holding whatever was parsed before the failure.
	 */
	public void ParserContent(String strData)
	{
		try
		{
			int nEventType;
			String strTag = "";
			
			m_paragraphs = new ArrayList<xmlParagraph>();
			m_linkTo = new ArrayList<xmlLinkData>();
			m_linkFrom = new ArrayList<xmlLinkData>();
			
			m_paragraph  = null;
			
			// bIgnore drops text between footnote and its end tag or the next </p>; nEtcObject
			// counts EtcObject tags so that each one takes the next image in order.
			boolean bIgnore = false;
			boolean bToc = false;
			int nEtcObject = 0;
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
	        XmlPullParser parser = parserCreator.newPullParser();
	        
	        parser.setInput(new StringReader(strData));
	        
	        nEventType = parser.getEventType();
	        
	        while (nEventType != XmlPullParser.END_DOCUMENT)
	        {
	        	if(nEventType == XmlPullParser.START_TAG)
	        	{
	        		strTag = parser.getName();
	        		if(strTag.compareToIgnoreCase("p") == 0 || strTag.compareToIgnoreCase("note") == 0)
	        		{
	        			m_paragraph = new xmlParagraph();
	        			m_paragraph.m_bToc = bToc;
	        			
	        			// Set to the current size, so m_nIndex equals the paragraph's position in
	        			// the list when it is added.
	        			m_paragraph.m_nIndex = m_paragraphs.size();

	        			int nAttrCnt = parser.getAttributeCount();
	        			for (int nAttrIdx = 0; nAttrIdx < nAttrCnt ; nAttrIdx++)
						{

							String strAttrName = parser.getAttributeName(nAttrIdx);
							String strValue = parser.getAttributeValue(nAttrIdx);
							// The attribute loop stops at the first empty name or value, so any
							// later attributes on the tag are skipped.
							if(strAttrName.length() == 0 || strValue.length() == 0)
								break;
							
							if(strAttrName.compareToIgnoreCase("align") == 0)
								m_paragraph.m_alignment = strValue;
							else if(strAttrName.compareToIgnoreCase("text-indent") == 0)
								m_paragraph.m_indentSpaceCount = Integer.parseInt(strValue);
						}
	        			m_paragraphs.add(m_paragraph);
	        		}
	        		else if(strTag.compareToIgnoreCase("part") == 0 || strTag.compareToIgnoreCase("chapter") == 0 || strTag.compareToIgnoreCase("nextpage") == 0)
	        		{
	        			// Adds an empty paragraph flagged as a page break, which CalculatePage
	        			// turns into a new page.
	        			m_paragraph = new xmlParagraph();
	        			
	        			m_paragraph.m_bToc = bToc;
	        			
	        			m_paragraph.m_nIndex = m_paragraphs.size();
	        			m_paragraph.m_bNextPage = true;

	        			m_paragraphs.add(m_paragraph);
	        		}
	        		else if(strTag.compareToIgnoreCase("a") == 0)
	        		{
	        			int nAttrCnt = parser.getAttributeCount();
	        			for (int nAttrIdx = 0; nAttrIdx < nAttrCnt ; nAttrIdx++)
						{

							String strAttrName = parser.getAttributeName(nAttrIdx);
							String strValue = parser.getAttributeValue(nAttrIdx);
							if(strAttrName.length() == 0 || strValue.length() == 0)
								break;
							
				       		if(strAttrName.compareToIgnoreCase("href") == 0)
				       		{
				       			xmlLinkData linkData = new xmlLinkData();
				       			linkData.m_strName = strValue;
				       			// A link belongs to the most recently added paragraph; an anchor
				       			// seen before any paragraph gets -1, and ResolveLinks skips such
				       			// sources.
				       			linkData.m_nParaIndx = m_paragraphs.size()-1;
				       			m_linkFrom.add(linkData);
				       		}
				       		else if(strAttrName.compareToIgnoreCase("name") == 0)
				       		{
				       			xmlLinkData linkData = new xmlLinkData();
				       			linkData.m_strName = strValue;
				       			linkData.m_nParaIndx = m_paragraphs.size()-1;
				       			m_linkTo.add(linkData);
				       		}
						}
	        		}
	        		else if(strTag.compareToIgnoreCase("b") == 0)
					{
	        			m_paragraph.m_fontData.m_bBold = true;
					}
	        		else if(strTag.compareToIgnoreCase("footnote") == 0)
					{
	        			bIgnore = true;
					}
					else if(strTag.compareToIgnoreCase("font") == 0)
					{
	        			int nAttrCnt = parser.getAttributeCount();
	        			for (int nAttrIdx = 0; nAttrIdx < nAttrCnt ; nAttrIdx++)
						{

							String strAttrName = parser.getAttributeName(nAttrIdx);
							String strValue = parser.getAttributeValue(nAttrIdx);
							if(strAttrName.length() == 0 || strValue.length() == 0)
								break;
							
							if(strAttrName.compareToIgnoreCase("face") == 0)
							{
								// The markup face is used only when the setting is "Auto"; with
								// any other setting, such as a named face, the setting wins.
								if(m_settingData.strFontFace.compareToIgnoreCase("Auto") == 0)
									m_paragraph.m_fontData.m_strFont = strValue;
								else
									m_paragraph.m_fontData.m_strFont = m_settingData.strFontFace;
							}
							else if(strAttrName.compareToIgnoreCase("size") == 0)
							{
								// With bFontUnity on, every sized font becomes 13 regardless of
								// the markup value.
								if(m_settingData.bFontUnity)
									m_paragraph.m_fontData.m_nSize = 13;
								else
									m_paragraph.m_fontData.m_nSize = Integer.parseInt(strValue);	
							}
							else if(strAttrName.compareToIgnoreCase("color") == 0)
							{
								if(m_settingData.strFontColor.compareToIgnoreCase("Auto") == 0)
									m_paragraph.m_fontData.m_fontColor = strValue;
								else
									m_paragraph.m_fontData.m_fontColor = m_settingData.strFontColor;
							}
						}
					}
					else if(strTag.compareToIgnoreCase("toc") == 0)
					{
						// Paragraphs created until </toc> are marked as contents, and the leading
						// break paragraph makes the contents start on a new page.
						bToc = true;
	        			m_paragraph = new xmlParagraph();
	        			
	        			m_paragraph.m_nIndex = m_paragraphs.size();
	        			m_paragraph.m_bToc = bToc;
	        			m_paragraph.m_bNextPage = true;

	        			m_paragraphs.add(m_paragraph);
					}
					else if(strTag.compareToIgnoreCase("cover") == 0)
					{
						// Unlike toc and chapter, a cover paragraph is not a page break.
						m_paragraph = new xmlParagraph();
	        			
	        			m_paragraph.m_nIndex = m_paragraphs.size();
	        			m_paragraph.m_bToc = bToc;
	        			m_paragraphs.add(m_paragraph);
						
					}
					else if(strTag.compareToIgnoreCase("EtcObject") == 0)
					{
	        			// Images are taken from the manager's array in document order, so the
	        			// third EtcObject tag gets m_images[2].
	        			m_paragraph.m_imageName = m_bookManager.m_images[nEtcObject];
	        			nEtcObject++;
					}
					else if(strTag.compareToIgnoreCase("img") == 0 || strTag.compareToIgnoreCase("coverimg") == 0)
					{
						int nAttrCnt = parser.getAttributeCount();
	        			for (int nAttrIdx = 0; nAttrIdx < nAttrCnt ; nAttrIdx++)
						{

							String strAttrName = parser.getAttributeName(nAttrIdx);
							String strValue = parser.getAttributeValue(nAttrIdx);
							
							// Unlike the other attribute loops, this one does not stop early on
							// empty values.
							if(strAttrName.compareToIgnoreCase("src") == 0)
								m_paragraph.m_imageName = strValue;
						}
					}
	        	}
	        	else if(nEventType == XmlPullParser.TEXT)
	        	{
	        		// A text event that is exactly one newline is dropped; other text has newlines
	        		// and tabs turned into spaces and is appended to the current paragraph.
	        		if(parser.getText().compareToIgnoreCase("\n") == 0)
	        			;
	        		else if(m_paragraph != null && !bIgnore){
	        			String str = parser.getText();
	        			str = str.replaceAll("\n", " ");
	        			str = str.replaceAll("\t", " ");
	        			m_paragraph.m_contents  += str;
	        		}
	        	}
	        	else if(nEventType == XmlPullParser.END_TAG)
	        	{
	        		String strEndTag = parser.getName();
	        		// </toc> ends the contents, whatever tags came inside it.
	        		if(strEndTag.compareToIgnoreCase("toc") == 0)
					{
						bToc = false;
					}
	        		// When an end tag other than </footnote> matches the most recent start tag, strTag
	        		// is cleared and the footnote and p branches below are skipped. So the image split
	        		// only runs on a </p> that follows a nested tag such as img.
	        		if(strEndTag.compareToIgnoreCase(strTag) == 0 && strEndTag.compareToIgnoreCase("footnote") != 0)
	        			strTag = "";
					else if(strEndTag.compareToIgnoreCase("footnote") == 0)
					{
						bIgnore = false;
					}
					else if(strEndTag.compareToIgnoreCase("p") == 0)
					{
						// A paragraph with both an image and text gets split: the image goes into its own paragraph in front
						if(m_paragraph.IsImage() && m_paragraph.m_contents.length()>0)
						{
							// Example: an image and text paragraph at index 5 gets a new
							// image-only paragraph inserted at 5, which moves the text paragraph
							// to 6.
							xmlParagraph paragraph = new xmlParagraph();
							paragraph.m_imageName = m_paragraph.m_imageName;
							paragraph.m_bToc = m_paragraph.m_bToc;
							paragraph.m_nIndex = m_paragraph.m_nIndex;
							
		        			m_paragraphs.add(m_paragraph.m_nIndex, paragraph);
		        			m_paragraph.m_nIndex = m_paragraphs.size()-1;
		        			m_paragraph.m_imageName = "";
						}
						// A closing p also ends any footnote that is still open.
						bIgnore = false;
					}
	        		
	        	}
				nEventType = parser.next();
	        }
		}catch(Exception e)
		{
			
		}
	}
	/**
	 * Lays the paragraphs out top to bottom into pages of the screen size minus a margin on each
	 * side. A page records its start and end paragraph and line; an end line of -2 marks a page
	 * closed by a break paragraph, and -1 marks a page that ends after the whole of its end
	 * paragraph.
	 */
	public void CalculatePage(int nScreenWidth, int nScreenHeight)
	{
		int width = nScreenWidth - xmlDisplayData.MARGIN_X * 2 ;
		int height =  nScreenHeight - xmlDisplayData.MARGIN_Y * 2;
		int nHeight = 0;
		
		int nRemainLineHeight;
		int nStartLine;
		
		m_pages = new ArrayList<xmlBasicData.xmlPage>();
		m_arrList=new ArrayList<MyPageListItem>();
		m_arrSearchList = new ArrayList<xmlBasicData.xmlSearchedData>();
		
		xmlPage page = new xmlPage();
		for(int i=0;i<m_paragraphs.size();i++)
		{
			xmlParagraph para = m_paragraphs.get(i);
			// Line data is reset so that GetHeight measures again for the new width and settings.
			m_paragraphs.get(i).m_lineDatas = new ArrayList<xmlParagraph.LineData>(); 
			if(para.m_bNextPage)
			{
				// A break with less than 20 of height above it is skipped, so back-to-back breaks
				// or a break at the top of a page add no near-empty page.
				if(nHeight <20)
					continue;

				if(page.m_startParaIdx == -1)
				{
					page.m_startParaIdx = i;
				}
				page.m_endParaIdx = i;
				page.m_endLine = -2;
				page.m_height = nHeight;
				m_pages.add(page);
				
				page = new xmlPage();
				page.m_startParaIdx = i+1;
				page.m_startLine = 0;
				nHeight = 0;
			}
			else
			{
				para.GetHeight(m_bookManager, width, height, m_settingData.nFontSize, m_settingData.nLineBetween, m_settingData.bFontUnity);
				
				// Example: with a page height of 700 and 650 already used, a 40-high paragraph
				// fits (690), while a 60-high one (710) has to be split.
				if(para.m_nHeight + nHeight <= height)
				{
					nHeight += para.m_nHeight;
					continue;
				}
				
				// -1 means not even the first line fits in the remaining height. The page then
				// closes before this paragraph, and the paragraph starts the next page, split
				// below when it is taller than a page.
				int Line = para.GetValidLine(0,height-nHeight, m_settingData.nLineBetween);
				if(Line == -1)
				{
					page.m_endParaIdx = i-1;
					page.m_endLine = -1;
					m_pages.add(page);
					page = new xmlPage();
					page.m_startParaIdx = i;
					page.m_startLine = 0;
					nHeight = para.m_nHeight;
					if(nHeight <= height)
						continue;
					Line = para.GetValidLine(0,height, m_settingData.nLineBetween);
				}
				
				// nStartLine marks the first line of the piece that will be measured if the rest
				// of the paragraph fits on this page.
				nStartLine =Line+1;
				
				// Split the paragraph across pages while lines remain after the last one that fits
				while(Line > -1 )
				{
					if(para.GetLineCount()-1 > Line )
					{
						nStartLine = Line+1;
						page.m_endParaIdx = i;
						page.m_endLine = Line;
						m_pages.add(page);
						
						page = new xmlPage();
						page.m_startParaIdx = i;
						page.m_startLine = Line+1;
						nHeight = 0;
						
						Line = para.GetValidLine(nStartLine,height-nHeight, m_settingData.nLineBetween);
						continue;
					}
					
					// Measures the final piece of the paragraph, from nStartLine to Line, to add
					// it to the current page.
					nRemainLineHeight = para.GetLineHeight(nStartLine, Line, m_settingData.nLineBetween);
					
					if(nHeight+nRemainLineHeight > height)
					{
						page.m_endParaIdx = i-1;
						page.m_endLine = -1;
						m_pages.add(page);
						
						page = new xmlPage();
						page.m_startParaIdx = i;
						page.m_startLine = Line+1;
						nHeight = nRemainLineHeight;
						
						break;
					}
					
					
					
					nHeight += nRemainLineHeight;
					break;
						
				}
						
			}
		}
		// Whatever has built up after the last break or split becomes the final page and runs to
		// the last paragraph.
		page.m_endParaIdx = m_paragraphs.size()-1;
		page.m_endLine = -1;
		page.m_height = nHeight;
		m_pages.add(page);
	}
	
	/**
	 * For each link source, every anchor with the same name, compared case-insensitively, sets the
	 * source paragraph's target. When several anchors share a name, the last one in m_linkTo wins.
	 */
	public void ResolveLinks()
	{
		for(int i=0;i< m_linkFrom.size();i++)
		{
			xmlLinkData linkFrom = m_linkFrom.get(i);
			
			for(int j=0;j<m_linkTo.size();j++)
			{
				xmlLinkData linkTo = m_linkTo.get(j);
				
				if(linkFrom.m_nParaIndx != -1 && linkFrom.m_strName.compareToIgnoreCase(linkTo.m_strName) == 0)
				{
					xmlParagraph paragraph = m_paragraphs.get(linkFrom.m_nParaIndx);
					paragraph.m_linkParagraph = linkTo.m_nParaIndx; 
				}
			}
		}
	}
	
	/**
	 * Runs two passes with the same tests, one counting and one filling, so the arrays come out
	 * exactly full. A scan stops at the first paragraph that does not qualify once the count
	 * equals the size of either link list.
	 */
	public void MakeTableOfContents()
	{
		int nTotal = 0;
		
		for(int i=0;i < m_paragraphs.size();i++)
		{
			xmlParagraph paragraph = m_paragraphs.get(i);
			if(paragraph.m_bToc && paragraph.m_linkParagraph != -1)
				nTotal++;
			else if(nTotal == m_linkTo.size() || nTotal == m_linkFrom.size())
				break;
		}
		m_TableOfContentTitles = new String[nTotal];
		m_TableOfContentsPage = new int[nTotal];
		nTotal = 0;
		for(int i=0;i < m_paragraphs.size();i++)
		{
			xmlParagraph paragraph = m_paragraphs.get(i);
			if(paragraph.m_bToc && paragraph.m_linkParagraph != -1)
			{
				// The page shown is the first page that contains the link's target paragraph, and
				// the title is the contents paragraph's text.
				int nPageNo = GetPageForParagraph( paragraph.m_linkParagraph);
				m_TableOfContentsPage[nTotal] = nPageNo;
				m_TableOfContentTitles[nTotal] = paragraph.m_contents;
				nTotal++;
			}
			else if(nTotal == m_linkTo.size() || nTotal == m_linkFrom.size())
				break;
		}
	}
	
	/**
	 * Clamps the page number into range and needs at least one page. A page that starts
	 * mid-paragraph continues a paragraph from the page before, so it reports the next paragraph
	 * when the page reaches it, and otherwise the continued one.
	 */
	public int GetFirstParagraphAtPage(int pageNo  /*페지번호*/)
	{
		int nPageNo = pageNo;;
		if(nPageNo >=m_pages.size())
		{
			nPageNo = m_pages.size()-1;
		}

		if(nPageNo <0)
		{
			nPageNo = 0;
		}
			
		
		xmlPage page = m_pages.get(nPageNo);
		
		if(page.m_startLine == 0)
			return page.m_startParaIdx;

		if(page.m_startParaIdx < page.m_endParaIdx)
			return page.m_startParaIdx+1;
		
		return page.m_startParaIdx;
		
		
	}
	/**
	 * The index is clamped into range. A split paragraph spans several pages, and the first page
	 * whose range contains it is returned, or 0 if no page does.
	 */
	public int GetPageForParagraph(int para)
	{
		int nPara = para;
		if(nPara >=m_paragraphs.size())
		{
			nPara = m_paragraphs.size()-1;
		}

		if(nPara <0)
		{
			nPara = 0;
		}
		
		xmlPage page;
		for(int i=0;i<m_pages.size();i++)
		{
			page = m_pages.get(i);
			
			if(page.m_startParaIdx <= nPara && nPara <= page.m_endParaIdx){
				return i;	
			}
		}
		return 0;	
	}
}
