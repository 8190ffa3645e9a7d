package com.belverel.xdfplus.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.belverel.xdfplus.R;

/**
 * Help screen of the reader (also opened from the XML book reader).<br>
 * Shows R.string.help as the title and a short HTML text, built here, in the web view.
 */
public class XDFHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, otherwise the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xdf_help);

		TextView titleView = (TextView) findViewById(R.id.titleTextView);
		titleView.setText(R.string.help);

		WebView webView = (WebView) findViewById(R.id.helpWebView);
		// loadDataWithBaseURL keeps the UTF-8 text as it is; loadData would need it escaped.
		webView.loadDataWithBaseURL(null, getHelpHtml(), "text/html", "utf-8", null);
	}

	/**
	 * The button names match the words on the reader's menu buttons.
	 */
	private String getHelpHtml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta charset=\"utf-8\"></head><body>");
		sb.append("<h3>Reading a book</h3><ul>");
		sb.append("<li><b>Menu</b>: tap the middle of the page to show the title, the page slider and the menu; ");
		sb.append("tap again to hide them. The Menu key shows the button that opens this help.</li>");
		sb.append("<li><b>Turning pages</b>: fling the page left or right, tap near its left or right edge, ");
		sb.append("or press the device's page keys.</li>");
		sb.append("<li><b>Page slider</b>: drag the slider at the bottom and let go to open that page. ");
		sb.append("The label beside it shows the page and the page count.</li>");
		sb.append("<li><b>View modes</b>: tap the Settings button. Upright, choose 'Full page' or 'No margins'; ");
		sb.append("sideways, choose 'Whole page' or 'Page width'. ");
		sb.append("Sideways, 'Two pages' and 'One page' switch between a two-page spread and a single page.</li>");
		sb.append("<li><b>Lock</b>: 'Lock' keeps the screen in its present orientation; 'Unlock' lets it turn again.</li>");
		sb.append("<li><b>Find</b>: tap 'Find' and type a word of two or more characters. ");
		sb.append("Choose a result to open its page with the found characters marked.</li>");
		sb.append("<li><b>Back</b>: closes an open menu, or the book when no menu is open.</li>");
		sb.append("</ul></body></html>");
		return sb.toString();
	}
}
